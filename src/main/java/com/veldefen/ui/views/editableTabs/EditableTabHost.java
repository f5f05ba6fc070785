package com.veldefen.ui.views.editableTabs;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppNavigator;
import unnamed.CustomDialog;
import unnamed.DrawableUtils;
import unnamed.R;

/**
 * Container for a tabbed window view. This object holds two children: a set of
 * tab labels that the user clicks to select a specific tab, and a FrameLayout
 * object that displays the contents of that page. The individual elements are
 * typically controlled using this container object, rather than setting values
 * on the child elements themselves.
 */
public class EditableTabHost extends FrameLayout implements ViewTreeObserver.OnTouchModeChangeListener {

	private LocalActivityManager activityManager;
	private FrameLayout contentFrame;
	private EditableTabWidgetList tabWidgets;
    private OnTabChangeListener tabChangeListener;
	/**
	 * -1 means no tab is selected. setCurrentTab() skips hiding the previous content only in that
	 * case.
	 */
	protected int currentTab = -1;
	private View currentView = null;
	private OnKeyListener keyListener;
	private TextView toggleLabel;
	private ImageView toggleIcon;

	private List<TabSpec> tabs = new ArrayList<TabSpec>(2);
	private SlidingDrawer drawer;
	private View toggleBar;

	public EditableTabHost(Context context) {
		super(context);
		resetState();
		setKeepScreenOn(true);
	}

	public EditableTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		resetState();
		setKeepScreenOn(true);
	}

	/**
	 * Clears the selection but not the tabs list, so callers that rebuild must also clear tabs.
	 */
	private void resetState() {
		this.setFocusableInTouchMode(true);
		this.setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		currentTab = -1;
		currentView = null;
	}

	/**
	 * Get a new {@link TabSpec} associated with this tab host.
	 * 
	 * @param tag
	 *            required tag of tab.
	 */
	public TabSpec newTabSpec(String tag) {
		return new TabSpec(tag);
	}
	
	public void setSlidingDrawer(SlidingDrawer slidingDrawer) {
		this.drawer = slidingDrawer;
		
		if(drawer == null) { return; }
		
		slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			
			@Override
			public void onDrawerClosed() {
				if(toggleLabel != null) {
					toggleLabel.setText(R.string.drawerClosedLabel);
					toggleIcon.setImageDrawable(DrawableUtils.createTintedDrawable(R.drawable.drawerClosedIcon, AppNavigator.getQuoteCache().resolveColorA()));
				}
			}
		});
		
		slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			
			@Override
			public void onDrawerOpened() {
				if(toggleLabel != null) {
					toggleLabel.setText(R.string.drawerOpenLabel);
					toggleIcon.setImageDrawable(DrawableUtils.createTintedDrawable(R.drawable.drawerOpenIcon, AppNavigator.getQuoteCache().resolveColorA()));
				}
			}
		});
	}
	
	public void setDrawerHeight(int height) {
		if(drawer == null) { return; }
		
		drawer.getLayoutParams().height = height;
		drawer.requestLayout();
		drawer.invalidate();
	}
	
	/**
	 * Looks up the child views and wires up the listeners. This method should
	 * be called before {@link #addTab}.
	 */
	public void initViews() {
        // The lookups run only on the first call. Later calls reuse the same views.
        if (toggleBar == null) {
        	toggleBar = (RelativeLayout) findViewById(R.id.toggleBar);
        	toggleLabel = (TextView) findViewById(R.id.toggleLabel);
        	
        	toggleIcon = (ImageView) findViewById(R.id.toggleIcon);
			toggleIcon.setImageDrawable(DrawableUtils.createTintedDrawable(R.drawable.drawerClosedIcon, AppNavigator.getQuoteCache().resolveColorA()));
        }
		
        if (tabWidgets == null) {
			tabWidgets = (EditableTabWidgetList) findViewById(R.id.tabWidgetList);
			tabWidgets.setTabHost(this);
			tabWidgets.setTabHeight(BaseApplication.resources.getDimensionPixelSize(R.dimen.tabHeight));
        }
        
        EditableTabWidget basePage = (EditableTabWidget) findViewById(android.R.id.tabs);
        tabWidgets.addPage(basePage);
        
        if (tabWidgets == null) {
			throw new RuntimeException(
			        "Your TabHost must have a TabWidget whose id attribute is 'android.R.id.tabs'");
		}

		// D-pad and enter keys return false so the indicators keep them for moving between tabs.
		// Any other key moves focus into the content frame and is dispatched there.
		keyListener = new OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch (keyCode) {
				// don't let tab widgets handle these
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					return false;
				}

				contentFrame.requestFocus(FOCUS_FORWARD);
				return contentFrame.dispatchKeyEvent(event);
			}
		};
		
        // byUser is true only for clicks. A user choice moves focus to the content and closes the
        // drawer, so setSlidingDrawer() must have been given a drawer.
        tabWidgets.setTabListener(new EditableTabWidgetList.OnTabClickListener() {

			
				public void onTabSelected(int tabIndex, boolean byUser) {
					setCurrentTab(tabIndex);
					
					if(byUser) {
						contentFrame.requestFocus(FOCUS_FORWARD);
						if(drawer.isOpened()) {
							drawer.animateClose();
						}
					}
				}
			});
	        

			contentFrame = (FrameLayout) findViewById(R.id.tabContent);
			if (contentFrame == null) {
				throw new RuntimeException(
				        "Your TabHost must have a FrameLayout whose id attribute is "
				                + "'android.R.id.tabcontent'");
			}
	}

    /**
     * Views are looked up before the manager is stored. ActivityTabContent.createView() throws
     * while the manager is null.
     */
    public void setup(LocalActivityManager activityGroup) {
        initViews();
		this.activityManager = activityGroup;
	}
    

	/**
	 * Expects setSlidingDrawer() to have been called with a non-null drawer.
	 */
	public boolean isDrawerOpen() {
        return drawer.isOpened();
    }

    public void closeDrawer() {
        if(drawer.isOpened()) { drawer.animateClose(); }
    }

	/**
	 * {@inheritDoc}
	 */
	@Override()
	protected void onAttachedToWindow() {
		// Registered while attached and removed in onDetachedFromWindow(), so the observer never
		// holds a detached host.
		super.onAttachedToWindow();
		ViewTreeObserver treeObserver = getViewTreeObserver();
		if (treeObserver != null) {
			treeObserver.addOnTouchModeChangeListener(this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override()
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		ViewTreeObserver treeObserver = getViewTreeObserver();
		if (treeObserver != null) {
			treeObserver.removeOnTouchModeChangeListener(this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void onTouchModeChanged(boolean isInTouchMode) {
		if (!isInTouchMode) {
			// leaving touch mode.. if nothing has focus, let's give it to
			// the indicator of the current tab
			if (currentView != null && (!currentView.hasFocus() || currentView.isFocused())&& tabWidgets != null && tabWidgets.getTabView(currentTab) != null) {
				tabWidgets.getTabView(currentTab).requestFocus();
			}
		}
	}

	/**
	 * Add a tab.
	 * 
	 * @param tabSpec
	 *            Specifies how to create the indicator and content.
	 */
	public void addTab(TabSpec tabSpec) {
		// Both an indicator and content are required. initViews() must run first, or the indicator
		// gets a null key listener.
		if (tabSpec.indicator == null) {
			throw new IllegalArgumentException("you must specify a way to create the tab indicator.");
		}

		if (tabSpec.content == null) {
			throw new IllegalArgumentException("you must specify a way to create the tab content");
		}
		View tabIndicator = tabSpec.indicator.getView();
		tabIndicator.setOnKeyListener(keyListener);
		tabSpec.indicatorView = tabIndicator;

		if (tabSpec.indicator instanceof ViewTabIndicator) {
			// Only pages styled after this call pick up the disabled strip.
			tabWidgets.setStripEnabled(false);
		}

		// The tab is only stored here. Its indicator reaches the widget list when resetWidgets()
		// runs after the next layout.
		tabs.add(tabSpec);
	}

	/**
	 * Removes all tabs from the tab widget associated with this tab host.
	 */
	public void clearTabs() {
		// Order: hide the page toggle, collapse the drawer, keep only the emptied base page,
		// forget the selection, then drop content views and specs.
		toggleBar.setVisibility(View.GONE);
		setDrawerHeight(0);
		tabWidgets.clearPages();
		resetState();
		contentFrame.removeAllViews();
		tabs.clear();
		requestLayout();
		invalidate();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override()
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		final int width = r - l;
		// Rebuild when the size changed or the tabs have no indicators placed yet. The work is
		// posted so children are not changed during this layout pass, and a zero width is skipped
		// because no paging can be computed from it.
		if(changed || (tabWidgets.getTabCount() == 0 && !tabs.isEmpty())) {
			if(width > 0) {
				System.out.println(">>> reset widgets");
				this.post(new Runnable() {
					@Override
					public void run() {
						resetWidgets(width);
					}
				});
			}
		}
		
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Recomputes paging for the width, re-adds every indicator in tab order, and restores the
	 * selection. The page toggle is shown only when there is more than one page.
	 */
	private void resetWidgets(int width) {
		if(tabWidgets == null) { return; }

		tabWidgets.clearPages();
		tabWidgets.computePaging(width, tabs.size());

		for (TabSpec spec : tabs) {
			tabWidgets.addView(spec.indicatorView);
		}
		tabWidgets.selectTab(currentTab);
		if(tabWidgets.getPageCount() > 1) {
			toggleBar.setVisibility(View.VISIBLE);
		} else {
			toggleBar.setVisibility(View.GONE);
		}
		// Posted so the drawer is laid out again after styleWidget() has changed its height.
		this.post(new Runnable() {
			@Override
			public void run() {
				drawer.requestLayout();
				drawer.invalidate();
			}
		});
	}

	/**
	 * Get the tab widget. Make modifications to the tab widget being hosted by
	 * this tab host.
	 * 
	 * @return The tab widget.
	 */
	public EditableTabWidgetList getTabWidgetList() {
		return tabWidgets;
	}

	/**
	 * Get the index of the selected tab. The first tab from the left is 0.
	 * 
	 * @return index of currently selected tab.
	 */
	public int getCurrentTab() {
		return currentTab;
	}

	/**
	 * Returns the tag for the currently selected tab. The tag of a tab is
	 * specified when you create a tab spec for the tab and then call
	 * {@link #addTab(TabSpec)}
	 * 
	 * @return tag for currently selected tab or null if there's no selection.
	 */
	public String getCurrentTabTag() {
		// Also returns null while no tab is selected (-1).
		if(currentTab >= 0 && currentTab < tabs.size()) {
			return tabs.get(currentTab).getTag();
		}
		return null;
	}

	/**
	 * Get the tab indicator that corresponds to the selected tab.
	 * 
	 * @return tab indicator view for currently selected tab or null if there's
	 *         no selection.
	 */
	public View getCurrentView() {
		if(currentTab >= 0 && currentTab < tabs.size()) {
			return tabWidgets.getTabView(currentTab);
		}
		return null;
	}

	/**
	 * Select the first tab whose tag equals the given tag.
	 * 
	 * @param tag
	 *            tag of the tab to select.
	 */
	public void setCurrentTabByTag(String tag) {
		// The first matching tag wins, and an unknown tag leaves the selection unchanged. Stored
		// tags must be non-null.
		for(int cnt=0; cnt<tabs.size(); cnt++) {
			if(tabs.get(cnt).getTag().equals(tag)) {
				setCurrentTab(cnt);
				break;
			}
		}
	}
	
	/**
	 * Set by the dialog's exit button so that the next back press passes through instead of
	 * showing the dialog again.
	 */
	boolean exitConfirmed;
	
	/**
	 * Uses the current content view's context, or the host's context while no tab is selected.
	 */
	private void showExitDialog(final KeyEvent event) {
		String message = contentFrame.getResources().getString(R.string.exitConfirmMessage);
		
		CustomDialog diag = new CustomDialog(currentView != null ? currentView.getContext() : getContext());
		diag.setIconRes(android.R.drawable.ic_dialog_alert);
		diag.setTitle(R.string.exitDialogTitle);
		diag.setMessage(message);
		diag.setButtonFromResource(DialogInterface.BUTTON_POSITIVE, R.string.exitButton, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface di, int which) {	
				di.dismiss();
				// Posted so the dismissal finishes first. The flag is set before onBackPressed()
				// so the back handling below lets it through.
				post(new Runnable() {
					@Override
					public void run() {
						exitConfirmed = true;
						((Activity)getContext()).onBackPressed();
					}
				});
			}
		});
		diag.setButtonFromResource(DialogInterface.BUTTON_NEGATIVE, R.string.cancelButton, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface di, int which) {	
				exitConfirmed = false;
				di.dismiss();
			}
		});
		diag.show();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		

		//Handle back button solely by the host.
		if (action == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK && contentFrame != null) {
			
			// The flag is single-use: it is cleared and the event is left unhandled once.
			if(exitConfirmed) {
				exitConfirmed = false;
				return false;
			}
			
			showExitDialog(event);
			
			return true;
		}
		
		boolean handled = super.dispatchKeyEvent(event);

		// unhandled key ups change focus to tab indicator for embedded
		// activities
		// when there is nothing that will take focus
		if (!handled && (event.getAction() == KeyEvent.ACTION_DOWN)
		        && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)
		        && currentView != null && currentView.hasFocus()) {
			if (currentView.findFocus().focusSearch(FOCUS_UP) == null) {
				tabWidgets.getTabView(currentTab).requestFocus();
				playSoundEffect(SoundEffectConstants.NAVIGATION_UP);
				return true;
			}
		}
		return handled;
	}

	/**
	 * @see android.view.View#dispatchWindowFocusChanged(boolean)
	 */
	@Override
	public void dispatchWindowFocusChanged(boolean hasFocus) {
		// Only the current content view is notified; other tabs' views do not receive the change.
		if(currentView != null) {
			currentView.dispatchWindowFocusChanged(hasFocus);
		}
	}

	/**
	 * Set the current tab.
	 * 
	 * @param index
	 */
	public void setCurrentTab(int index) {
		// Out-of-range indexes and reselecting the current tab are ignored, and the listener is
		// not called.
		if (index < 0 || index >= tabs.size()) {
			return;
		}
		
		if(index == currentTab) { return; }

		if(currentTab != -1) {
			// The previous content is only set to GONE. It stays in the frame and is shown again
			// when reselected.
			tabs.get(currentTab).content.hide();
		}
		currentTab = index;
		TabSpec spec = tabs.get(index);
		tabWidgets.selectTab(currentTab);

		currentView = spec.content.createView();
		// Content already attached, such as a reused decor view, is not added a second time.
		if (currentView.getParent() == null) {
			contentFrame.addView(currentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		}

		// Focus is not taken from the tab strip while the user is moving through tabs.
		if (!tabWidgets.hasFocus()) {
			currentView.requestFocus();
		}

		notifyTabChanged();
	}

    private void notifyTabChanged() {
        if (tabChangeListener != null) { tabChangeListener.onTabChanged(getCurrentTabTag()); }
    }

    /**
     * Returns the total number of tabs.
     * @return The total number of tabs.
     */
	public int getTabCount() {
		return tabs.size();
	}

	interface TabContent {

		View createView();
		void hide();
	}

	/**
	 * Creates the content for a tab from an Activity Intent.
	 * 
	 */
	class ActivityTabContent implements TabContent {
		private final String tag;
		private final Intent intent;
		private View contentView;

		private ActivityTabContent(String tag, Intent intent) {
			this.tag = tag;
			this.intent = intent;
		}

		public View createView() {
			if (activityManager == null) {
				throw new IllegalStateException(
				        "Did you forget to call 'public void setup(LocalActivityManager activityGroup)'?");
			}
			final Window w = activityManager.startActivity(tag, intent);
			final View wd = w != null ? w.getDecorView() : null;
			// When the manager returns a different decor view, the old one is removed so only one
			// view per tab stays in the frame.
			if (contentView != wd && contentView != null&& contentView.getParent() != null) {
				contentFrame.removeView(contentView);
			}
			contentView = wd;
			if (contentView != null) {
				contentView.setVisibility(View.VISIBLE);
				contentView.setFocusableInTouchMode(true);
				((ViewGroup) contentView).setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
			}
			return contentView;
		}
		@Override
		public void hide() {
			if(contentView != null) {
				contentView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Specifies what you do to create a tab indicator.
	 */
	interface TabIndicator {

		View getView();
	}

	class ViewTabIndicator implements TabIndicator {
		private final View view;

		private ViewTabIndicator(View view) {
			this.view = view;
		}

		public View getView() {
			return view;
		}
	}

	public class TabSpec {
		private TabIndicator indicator;
		private TabContent content;
		private String tag;
		private View indicatorView;

		private TabSpec(String tag) {
			this.tag = tag;
		}

		/**
		 * Specify a View to use as the tab indicator.
		 */
		public TabSpec setIndicator(View view) {
			this.indicator = new ViewTabIndicator(view);
			return this;
		}

		/**
		 * The tag is captured now and used as the activity id in the manager, so call this after
		 * the tag is final.
		 */
		public TabSpec setContent(Intent intent) {
			this.content = new ActivityTabContent(tag, intent);
			return this;
		}
		public String getTag() {
			return tag;
		}
	}

	/**
	 * Callback invoked with the tag of the newly selected tab.
	 */
	public static interface OnTabChangeListener {
		
		void onTabChanged(String tabId);
	}

}
