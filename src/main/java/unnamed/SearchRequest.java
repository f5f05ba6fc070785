/*
 * Base for a search request: stores the query parameters and leaves their JSON form to subclasses
 * through toJson. Only offset and label can change, which lets SearchManager.loadMore resend the
 * same request at a new offset. The label is compared with the query to find a session's request.
 */
package unnamed;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SearchRequest {
    protected final String keyword;
    protected final FilterItem options;
    protected final TextToken textToken;
    protected final List<String> filters;
    protected final List<String> sources;
    protected final int pageSize;
    protected final int limit;
    protected int offset;
    private String label;

    protected SearchRequest(int pageSize, FilterItem options, String sequence, List<String> filters, List<String> sources, int offset, int length, TextToken textToken) {
        this.pageSize = pageSize;
        this.options = options;
        this.textToken = textToken;
        this.keyword = sequence;
        this.filters = filters;
        this.sources = sources;
        this.offset = offset;
        this.limit = length;
        // The label starts empty rather than null; SearchManager sets it before each submission.
        label = "";
    }

    @Override
    public String toString() {
        try {
            return "[" + toJsonString() + "]";
        } catch (JSONException e) {
            // When the JSON cannot be built, Object's default text is used instead.
            return super.toString();
        }
    }

    public abstract JSONObject toJson() throws JSONException;

    public final String toJsonString() throws JSONException {
        return toJson().toString();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public final FilterItem getOptions() {
        return options;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
