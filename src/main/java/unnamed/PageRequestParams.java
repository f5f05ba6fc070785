package unnamed;

import com.veldefen.core.config.user.quotelist.FullQuotePageDTO;

/**
 * What the combined quote-and-chart page needs to build its quote page: the page layout, the quote,
 * the date format and whether the quote shows its spread (frozen quotes do).
 */
public class PageRequestParams {

    public final FullQuotePageDTO page;
    public final QuoteView quote;
    public final String title;
    public final boolean expanded;

    public PageRequestParams(FullQuotePageDTO page, QuoteView quote, String title, boolean expanded) {
        this.page = page;
        this.quote = quote;
        this.title = title;
        this.expanded = expanded;
    }
}
