/*
 * Backs the news list view. setResults copies the given news into items, up to pageNumber times
 * pageCount and never past pageSize, and appends a NewsItem(null) row when another page could
 * follow. getView renders rows whose placeholder flag is set as a load-more or loading row. For
 * other rows it turns the item's raw key into a lookup key for the alert and the summary text. The
 * constructor registers the adapter in the list view's adapter field.
 */
package unnamed;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.news.NewsListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsListAdapter extends BaseAdapter {
    /**
     * Rebuilt by every setResults; getCount and getItem read it.
     */
    public List<NewsItem> items = new ArrayList<NewsItem>();
    /**
     * Hard cap on rows. The constructor argument overrides this default.
     */
    public int pageSize = AppContext.getInstance().getProfile().getOptions().getWidth();
    /**
     * Rows per page; setResults multiplies it by pageNumber to get its limit.
     */
    public int pageCount = AppContext.getInstance()
            .getProfile().getOptions().getSize();

    /**
     * Starts at 1; the fragment raises it as pages are requested.
     */
    public int pageNumber = 1;

    /**
     * When false, setResults never appends the trailing placeholder.
     */
    public boolean showLoadMore = true;

    private LayoutInflater inflater;
    private NewsListView listView;
    String loadingText;

    int layoutId;
    public boolean stripeRows = true;
    public boolean loading = false;
    public int evenColor = AppNavigator.getQuoteCache().grid();
    public int lastClicked = -1;

    public NewsListAdapter(Context context, int layoutId, NewsListView listView, int pageSize) {
        listView.adapter = this;
        this.listView = listView;
        this.pageSize = pageSize;
        inflater = LayoutInflater.from(context);
        // The load-more label is read once here; getView uses it for a placeholder while no load
        // is running.
        loadingText = context.getResources().getString(R.string.loadMoreNews);
        this.layoutId = layoutId;
        AlertListView.styleSelector(listView);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * A new row is inflated and its views looked up once, then cached in the tag, so a recycled
     * convertView reuses them. The date and source views are optional, but the title view is
     * required.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = null;
        ViewHolder holder;
        NewsItem e = items.get(position);

        if (convertView == null) {
            v = inflater.inflate(layoutId, null);
            holder = new ViewHolder();
            holder.titleView = (TextView) v.findViewById(R.id.newsTitle);
            holder.dateView = (TextView) v.findViewById(R.id.newsDate);
            holder.sourceView = (TextView) v.findViewById(R.id.newsSource);
            if (holder.dateView != null) {
                holder.dateView.setTextColor(AppNavigator.getQuoteCache().margin());
                if (BaseApplication.regularTypeface != null) {
                    holder.dateView.setTypeface(BaseApplication.regularTypeface);
                }
            }
            if (holder.sourceView != null) {
                holder.sourceView.setTextColor(AppNavigator.getQuoteCache().margin());
                if (BaseApplication.regularTypeface != null) {
                    holder.sourceView.setTypeface(BaseApplication.regularTypeface);
                }
            }
            holder.titleView.setTextColor(AppNavigator.getQuoteCache().padding());
            if (BaseApplication.boldTypeface != null) {
                holder.titleView.setTypeface(BaseApplication.boldTypeface);
            }
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        // Placeholder rows clear the date and source, since a recycled view may still hold an
        // item's text, and they get a transparent background with no striping.
        if (e.placeholder) {
            if (listView.getLoading()) {
                holder.titleView.setText(R.string.loadingNews);
            } else {
                holder.titleView.setText(loadingText);
            }
            if (holder.dateView != null) {
                holder.dateView.setText("");
            }
            if (holder.sourceView != null) {
                holder.sourceView.setText("");
            }
            holder.titleView.setGravity(Gravity.CENTER);
            v.setBackgroundColor(BaseApplication.resources.getColor(android.R.color.transparent));
        } else {
            // Cuts from '#' up to '|': "A#B|C" gives "A" plus "|C", which is "A|C".
            String sourceString = e.getRawKey();
            if (sourceString.contains("#")) {
                String dateString = sourceString.substring(0, sourceString.indexOf('#'));
                String ff = sourceString.substring(sourceString.indexOf('|'));
                sourceString = dateString + ff;
            }

            // j is lastIndexOf plus 1, so j is 0 when there is no '}'. For "X{\"source\":\"S\"}Y"
            // the brace part is parsed, its "source" value "S" is moved to the front, and the
            // result is "SXY". A parse error leaves source null, so only the brace part is
            // removed.
            int i = sourceString.indexOf("{");
            int j = sourceString.lastIndexOf("}") + 1;
            String source = null;
            if (i != -1 && j != 0) {
                try {
                    JSONObject jo = new JSONObject(sourceString.substring(i, j));
                    source = jo.getString("source");
                } catch (JSONException e1) {
                }
                if (source != null) {
                    sourceString = source + sourceString.substring(0, i) + sourceString.substring(j, sourceString.length());

                } else {
                    sourceString = sourceString.substring(0, i) + sourceString.substring(j, sourceString.length());
                }
            }
            QuoteAlert alert;
            // The processed key is used both for this alert lookup and for the summary text below.
            // With no alert, the default alignment and colors apply.
            alert = AppContext.getInstance().findCategory(sourceString);

            if (alert != null && alert.isSnoozed()) {
                holder.titleView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            } else {
                holder.titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }

            holder.titleView.setText(Html.fromHtml(e.getTitle()));
            if (holder.dateView != null) {
                holder.dateView.setText(e.formatDate("dd.MMM yyyy kk:mm:ss"));

                // Repeating alerts color the date and the source with fillColor, and snoozed ones
                // align the title and the source to the right.
                if (alert != null && alert.isRepeat()) {
                    holder.dateView.setTextColor(AppNavigator.getQuoteCache().fillColor());
                } else {
                    holder.dateView.setTextColor(AppNavigator.getQuoteCache().margin());
                }
            }
            if (holder.sourceView != null) {
                holder.sourceView.setText(AppContext.getInstance().getSession().getSummaries().get(sourceString));

                if (alert != null && alert.isRepeat()) {
                    holder.sourceView.setTextColor(AppNavigator.getQuoteCache().fillColor());
                } else {
                    holder.sourceView.setTextColor(AppNavigator.getQuoteCache().margin());
                }
                if (alert != null && alert.isSnoozed()) {
                    holder.sourceView.setGravity(Gravity.RIGHT);
                } else {
                    holder.sourceView.setGravity(Gravity.LEFT);
                }
            }


            // Striping applies only to real items, not to the placeholder.
            applyRowColor(position, v);
        }

        return v;
    }

    void applyRowColor(int position, View row) {
        if (row == null) return;

        if (!stripeRows)
            return;

        // Even positions get the grid color and odd positions the border color.
        if ((position & 1) == 0) {
            //even
            row.setBackgroundColor(AppNavigator.getQuoteCache().grid());
        } else {
            row.setBackgroundColor(AppNavigator.getQuoteCache().border());
        }

    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return getItemAt(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0; the fragment's click handler uses the position instead.
        return 0;
    }


    public NewsItem getItemAt(int index) {
        return items.get(index);
    }


    public void setResults(List<NewsItem> newItems) {

        // In exhausted (search) mode the current list object is kept; otherwise a new list
        // replaces it.
        if (!listView.getExhausted()) {
            items = new ArrayList<NewsItem>();
        }
        if (items.size() > 1) {
            final NewsItem loadingPlaceholder = items.get(items.size() - 1);
            if (loadingPlaceholder.placeholder) {
                items.remove(loadingPlaceholder);
            }
        }
        // pageNumber 2 with pageCount 10 gives a limit of 20. The copy stops at whichever of the
        // limit and pageSize comes first.
        int limit = pageNumber * pageCount;
        int newSize = 0;
        items.clear();
        for (NewsItem newsItem : newItems) {
            newSize++;
            items.add(newsItem);
            if (newSize == limit) {
                break;
            }
            if (newSize == pageSize) {
                break;
            }
        }
        newSize = items.size();
        // With pageCount 10 and pageSize 50: 20 rows add a placeholder, while 25 rows (not a full
        // page), 50 rows (at the cap) and 0 rows add none.
        final boolean loadMore = newSize != 0 && newSize % pageCount == 0 && newSize < pageSize;

        if (loadMore && showLoadMore) {
            items.add(new NewsItem(null));
        }
        // In exhausted mode the caller's list is emptied after its items have been copied.
        if (listView.getExhausted()) {
            newItems.clear();
        }
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView titleView;
        TextView dateView;
        TextView sourceView;
    }

}
