/*
 * Wraps a subclass's list in a pull-to-refresh layout and ties it to a host activity that must
 * implement ItemStateProvider. A refresh gesture calls the subclass's onRefresh only when the
 * application reports hasFeature(); otherwise the spinner is hidden at once. An OK result for
 * request code 1 is held until onResume and passed to handleResultIntent if the host reports items
 * as selectable.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

public abstract class SwipeListFragment extends BaseFragment {
    private SwipeRefreshLayout swipeLayout;
    private ItemStateProvider listener;
    private Intent pendingIntent;
    
    protected SwipeListFragment() {
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 1 is kept. It is handled later in onResume().
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            pendingIntent = data;
        }
    }
    
    @Override public void onResume() {
        super.onResume();
        if (pendingIntent != null && listener.isSelectable()) {
            handleResultIntent(pendingIntent);
        }
        // Cleared whether or not it was handled, so a result that arrives while the host is not
        // selectable is dropped, not retried on a later resume.
        pendingIntent = null;
    }
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // Fails early with the activity and interface names when the host does not implement
        // ItemStateProvider. listener is null until this runs, so onResume() and canRefresh()
        // depend on it.
        if (!(activity instanceof ItemStateProvider)) {
            String activityName = activity.getClass().getName();
            String interfaceName = ItemStateProvider.class.getName();
            throw new ClassCastException("The '" + activityName + "' activity class must implement the '" + interfaceName + "' interface.");
        }
        listener = (ItemStateProvider) activity;
        SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                if (getBaseApplication().hasFeature()) {
                    SwipeListFragment.this.onRefresh();
                } else {
                    hideRefreshing();
                }
            }
        };
        swipeLayout = new SwipeRefreshLayout(activity);
        ListView listView = createListView();
        swipeLayout.addView(listView, new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        swipeLayout.setOnRefreshListener(refreshListener);
        return swipeLayout;
    }
    
    /**
     * Valid only after onCreateView has created swipeLayout.
     */
    protected final void hideRefreshing() {
        swipeLayout.setRefreshing(false);
    }
    
    protected final boolean canRefresh() {
        return listener.isDeletable();
    }
    
    protected abstract ListView createListView();
    
    protected abstract void onRefresh();
    
    protected abstract void handleResultIntent(Intent pendingIntent);
}
