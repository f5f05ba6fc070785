package unnamed;

import android.support.v4.app.Fragment;

/**
 * Implemented by activities that host a news fragment, to receive clicks
 * on news items.
 */
public interface OnNewsItemClickListener {
    /**
     * receiver is the fragment whose list was clicked. Placeholder rows never reach here.
     */
    public void onNewsItemClick(NewsItem item, Fragment receiver);
}
