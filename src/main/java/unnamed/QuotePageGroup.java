/*
 * Groups FullQuotePageDTO objects under a page id fixed at construction. Pages keep their
 * insertion order, and getQuotePages returns the live list.
 */
package unnamed;

import com.veldefen.core.config.user.quotelist.FullQuotePageDTO;

import java.util.ArrayList;
import java.util.List;

public class QuotePageGroup {

    private final int pageId;
    private final List<FullQuotePageDTO> quotePages;

    public QuotePageGroup(int pageId) {
        super();
        this.pageId = pageId;
        this.quotePages = new ArrayList<FullQuotePageDTO>();
    }

    public void addQuote(FullQuotePageDTO pageInfo) {
        quotePages.add(pageInfo);
    }

    public List<FullQuotePageDTO> getQuotePages() {
        return quotePages;
    }

    public int getPageId() {
        return pageId;
    }
}
