package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.veldefen.ui.actionbar.ActionBarView;

import java.util.List;

/**
 * Subclass is responsible for creating the content view in
 * {@link #createContentView(LayoutInflater, ViewGroup, Bundle)} instead of
 * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
 */
@Deprecated
public abstract class ExpandableFragment extends BaseFragment implements
		GridPopup.ItemSource {

	/**
	 * The activity provides this when it implements it. A false return vetoes the move.
	 */
	public interface ExpandListener {
		public boolean canExpand(Fragment fragment);

		public boolean canCollapse(Fragment fragment);
	}

	/**
	 * State of the expandable fragment
	 * 
	 */
	public static class ExpandState {
		/**
		 * expandIntoId names a view in the activity. collapseIntoId is only written to the
		 * argument bundle and is never read during collapse.
		 */
		public int collapseIntoId = 0;
		public int expandIntoId = 0;
		public boolean expanded = false;
		public boolean expandable = false;

		public ExpandState() {
			super();
		}

		public ExpandState(boolean expanded, boolean expandable,
				int expandIntoId, int collapseIntoId) {
			super();
			this.collapseIntoId = collapseIntoId;
			this.expandIntoId = expandIntoId;
			this.expanded = expanded;
			this.expandable = expandable;

		}

	}

	protected ActionBarController actionBar;
	protected boolean actionBarVisible = true;
	private ViewGroup collapsedParent;

	private ViewGroup.LayoutParams collapsedLayoutParams;
	private View contentView;
	protected ExpandListener expandListener = null;

	/**
	 * By default the fragment is not expandable, so toggling does nothing until a state is set.
	 */
	private ExpandState expandState = new ExpandState();
	protected boolean initialized = false;

	private List<PopupMenuItem> pendingItems = null;

	public ExpandableFragment() {
		super();
	}

	/**
	 * Also merges the state into the fragment arguments.
	 */
	public ExpandableFragment(ExpandState expandState) {
		this();
		setExpandState(expandState);
	}

	public abstract View createContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState);

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// When the activity does not implement the listener, it stays null and every expand and
		// collapse is allowed.
		if (getActivity() instanceof ExpandListener) {
			expandListener = (ExpandListener) getActivity();
		}
	}

	/**
	 * Called to have the fragment instantiate its user interface view. This is
	 * optional, and non-graphical fragments can return null.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final Context context = AppNavigator.appContext;
		// Create a container
		final LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);

		// Inflate action bar
		final ActionBarView actionBarView = (ActionBarView) inflater.inflate(
				R.layout.action_bar,
				content, false);

		// Add the action bar to the content
		content.addView(actionBarView);

		// Initialize the top action bar
		actionBar = new ActionBarViewController(actionBarView);
		actionBarView.setHomeClickListener(new ActionBarView.HomeClickListener() {

			@Override
			public boolean onHomeClick(View v) {

				toggleExpanded();

				return true;
			}
		});
		actionBar
				.setDisplayOptions(18);

		// Add pending items to the action bar
		if (pendingItems != null) {
			actionBar.setItems(pendingItems);
			pendingItems = null;
		}

		actionBar.setIcon(DrawableUtils.createTintedDrawable(
				R.drawable.ic_expand,
				AppNavigator.getQuoteCache().resolveColorA()));

		// Subclass is responsible for creating the content view
		contentView = createContentView(inflater, content, savedInstanceState);

		// Make sure the action bar is cleared
		if (!actionBarVisible) {
			actionBar.clear();
		}

		// Add the content view to the content
		if (contentView != null) {
			content.addView(contentView);
		}

		// Check the state
		if (expandState.expanded) {
			// Deferred because getView() is still null inside onCreateView, and expand needs the
			// view and its parent.
			content.post(new Runnable() {

				@Override
				public void run() {
					// Re-apply the expanded state, allowing expansion for
					// this one toggle
					boolean expandable = expandState.expandable;
					expandState.expandable = true;
					// Cleared first because expand only acts when not already expanded. The saved
					// flag is restored afterwards, even if the host vetoed.
					expandState.expanded = false;
					toggleExpanded();
					expandState.expandable = expandable;
				}
			});
		}

		return content;
	}

	public void setExpandState(ExpandState expandState) {
		this.expandState = expandState;
		// The arguments hold a snapshot. Later changes to the state's fields are not in them until
		// this is called again.
		mergeArguments(createStateBundle());
	}

	/**
	 * Returns the content view
	 */
	public View getContentView() {
		return contentView;
	}

	/**
	 * Toggles the collapsed state
	 */
	public void toggleExpanded() {
		// Passes getView(), which is null when there is no view.
		if (!expandState.expanded) {
			expand(getView());
		} else {
			collapse(getView());
		}
	}

	protected void expand(View view) {
		if (expandState.expandable && !expandState.expanded) {

			// Give host an option to reject the expansion
			if (expandListener == null || expandListener.canExpand(this)) {

				if (!isAdded()) {
					return;
				}
				// A missing target is logged and leaves the view where it is.
				if (getActivity()
						.findViewById(expandState.expandIntoId) == null) {
					Log.w(getTag(), "View to expand into not found");
					return;
				}

				// Remove the view from its current parent
				collapsedLayoutParams = view.getLayoutParams();
				collapsedParent = (ViewGroup) view.getParent();
				// The view must leave its parent before it is added elsewhere; Android throws
				// IllegalStateException for a view that still has a parent.
				collapsedParent.removeView(view);

				// Set the parent to expand into
				ViewGroup expandIntoLayout = (ViewGroup) getActivity()
						.findViewById(expandState.expandIntoId);

				// Re-add chart into the expanded view
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				view.setLayoutParams(layoutParams);
				expandIntoLayout.addView(view);
				expandState.expanded = true;
				if (actionBar != null) {
					actionBar
							.setIcon(AlertListView.createStateDrawable(R.drawable.ic_collapse,
									AppNavigator.getQuoteCache()
											.resolveColorA(), AppNavigator
											.getQuoteCache().resolveColorB()));
				}
			}
		}
	}

	protected void collapse(View chartView) {
		if (expandState.expandable && expandState.expanded) {
			if (expandListener == null || expandListener.canCollapse(this)) {
				if (!isAdded()) {
					return;
				}
				// Unlike expand, a missing target is not logged.
				if (getActivity().findViewById(expandState.expandIntoId) == null) {
					return;
				}

				// Remove from expand
				((ViewGroup) getActivity().findViewById(expandState.expandIntoId))
						.removeView(chartView);

				// Re-add chart into original view
				chartView.setLayoutParams(collapsedLayoutParams);
				collapsedParent.addView(chartView);
				expandState.expanded = false;

				if (actionBar != null) {
					actionBar
							.setIcon(AlertListView.createStateDrawable(R.drawable.ic_expand,
									AppNavigator.getQuoteCache()
											.resolveColorA(), AppNavigator
											.getQuoteCache().resolveColorB()));
				}
			}
		}
	}

	/**
	 * Releases the references to the views.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		contentView = null;
		collapsedParent = null;
		actionBar = null;
	}

	private Bundle createStateBundle() {
		final Bundle bundle = new Bundle();
		// The values reflect the state at the time of the call.
		bundle.putInt("com.veldefen.expand_into_id",
				expandState.expandIntoId);
		bundle.putInt("com.veldefen.collapse_into_id",
				expandState.collapseIntoId);
		bundle.putBoolean("com.veldefen.is_chart_expandable",
				expandState.expandable);
		bundle.putBoolean("com.veldefen.is_chart_expanded",
				expandState.expanded);

		return bundle;
	}

	/**
	 * Sets whether dashboard action bar should be displayed. The action bar is
	 * simply cleared if wanting to hide it.
	 */
	public void setActionBarVisible(boolean actionBarVisible) {
		this.actionBarVisible = actionBarVisible;
		// Passing true does not show a bar that was already cleared.
		if (actionBar != null && !actionBarVisible) {
			actionBar.clear();
		}
	}

	/**
	 * Whether this fragment is expanded.
	 */
	public boolean isExpanded() {
		return expandState.expanded;
	}

	/**
	 * Sets whether this fragment is expanded.
	 */
	public void setExpanded(boolean expanded) {
		// Changes only the flag. The view is not moved and the arguments are not updated.
		this.expandState.expanded = expanded;
	}

	/**
	 * Whether this fragment can be expanded.
	 */
	public boolean isExpandable() {
		return expandState.expandable;
	}

	/**
	 * Collapse the content from expanded to collapsed.
	 */
	public void collapseContent() {
		collapse(getView());
	}

	public void expandContent() {
		expand(getView());
	}
}
