/*
 * Spreads tab indicator views over a list of EditableTabWidget pages, the first being a base page
 * handed in by addPage. computePaging sets tabs per page and tab width from the parent width.
 * addView then appends each indicator to the last page, opening a new page when that page is full.
 * Indices are global across pages, and getTabView maps them to a page and slot. Clicks and focus
 * changes reach the OnTabClickListener, flagged as user clicks or not. setTabHost and setTabHeight
 * must come before addPage, and addPage and computePaging before addView.
 */
package com.veldefen.ui.views.editableTabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.View;
import android.widget.LinearLayout;

import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppNavigator;
import unnamed.DrawableUtils;
import unnamed.R;

public class EditableTabWidgetList extends LinearLayout implements
		View.OnFocusChangeListener {

	interface OnTabClickListener {
		void onTabSelected(int tabIndex, boolean byUser);
	}
	/**
	 * Used to keep track of current tab
	 */
	private int selectedIndex = 0;
	/**
	 * Determines whether the tabstrip like selected state is shown
	 */
	private boolean stripEnabled = false;
	/**
	 * The event listener
	 */
	private OnTabClickListener tabListener;
	/**
	 * drawable used to draw the left part of the strip
	 */
	private Drawable leftStrip;
	/**
	 * drawable used to draw the right part of the strip
	 */
	private Drawable rightStrip;
	/**
	 * Drawable used to draw the divider between tabs
	 */
	private Drawable divider;
	private EditableTabHost tabHost;
	private int tabHeight;
	/**
	 * 80 scaled by BaseApplication.density; with density 2.0 this is 160 px, the narrowest a tab
	 * may get before tabs spill onto more pages.
	 */
	private final int minTabWidth = (int) (80 * BaseApplication.density);
	private int tabWidth;
	/**
	 * Set by computePaging. Each page holds tabsPerPage - 1 tabs, matching the slot test in
	 * addView and the divisor in getTabView.
	 */
	private int tabsPerPage;
	List<EditableTabWidget> pages = new ArrayList<EditableTabWidget>();

	/** The drawable used for the selected state of a tab. */
	private Drawable selectedDrawable = null;
	private Drawable pressedDrawable = null;
	private Drawable normalDrawable = null;
	
	public EditableTabWidgetList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
	}

	public EditableTabWidgetList(Context context) {
		this(context, null);
	}

	public EditableTabWidgetList(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Moves the child at selectedIndex to the last drawing position and shifts the later ones
	 * down. With 4 children and selectedIndex 1, positions 0..3 map to 0, 2, 3, 1.
	 */
	protected int getChildDrawingOrder(int childCount, int i) {
		if (i == childCount - 1) {
			return selectedIndex;
		}
		if (i >= selectedIndex) {
			return i + 1;
		}
		return i;
	}

	private void styleWidget(EditableTabWidget page) {
		if (leftStrip != null) {
			page.setLeftStripDrawable(leftStrip);
		}

		if (rightStrip != null) {
			page.setRightStripDrawable(rightStrip);
		}

		if (divider != null) {
			page.setDividerDrawable(divider);
		}
		page.setStripEnabled(stripEnabled);

		// The drawer's height is the tab height times the page count plus the header's layout
		// height. With tabHeight 96, 3 pages and a 40 px header, that gives 328. It is recomputed
		// each time a page is styled, so the drawer grows with the pages.
		View header = tabHost.findViewById(R.id.tabListHeader);
		int headerHeight = 0;
		if (header != null) {
			header.setBackgroundDrawable(DrawableUtils.createAccentGradient(true));
			headerHeight = header.getLayoutParams().height;
		}

		tabHost.setDrawerHeight(tabHeight * pages.size() + headerHeight);
	}

	/**
	 * Returns the tab indicator view at the given index.
	 * 
	 * @param index
	 *            the zero-based index of the tab indicator view to return
	 * @return the tab indicator view at the given index
	 */
	public View getTabView(int index) {
		// With one page the index is used directly as the slot, so an index of -1 gives null from
		// getChildAt.
		if (getPageCount() == 1) {
			return getPage(0).getChildAt(index);
		}

		// Example: with tabsPerPage 4, each page holds 3 tabs, so tab 4 is page 1 (4/3), slot 1
		// (4%3).
		int tabsPerPage = this.tabsPerPage - 1;
		int pageIndex = index / tabsPerPage;
		index = index % tabsPerPage;

		return getPage(pageIndex).getChildAt(index);
	}

	/**
	 * Returns the number of tab indicator views.
	 * 
	 * @return the number of tab indicator views.
	 */
	public int getTabCount() {

		int tabs = 0;
		for (EditableTabWidget page : pages) {
			tabs += page.getTabCount();
		}

		return tabs;
	}

	/**
	 * Sets the drawable to use as a divider between the tab indicators.
	 * 
	 * @param drawable
	 *            Drawable that is used as the divider.
	 */
	public void setDividerDrawable(Drawable drawable) {
		this.divider = drawable;
		this.requestLayout();
		this.invalidate();
	}

	/**
	 * Sets whether the strip is enabled on pages styled afterwards.
	 * 
	 * @param isStripEnabled
	 */
	public void setStripEnabled(boolean isStripEnabled) {
		this.stripEnabled = isStripEnabled;
		this.invalidate();
	}

	@Override
	public void childDrawableStateChanged(View child) {
		super.childDrawableStateChanged(child);
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

	}

	/**
	 * Sets the current tab.
	 * 
	 * @param index
	 *            The zero-based index of the tab to select.
	 */
	public void setSelectedTab(int index) {
		int count = getTabCount();
		if (index < 0 || index >= count) {
			return;
		}

		// Pulls a stale selection back into range before it is deselected. For example, if the tab
		// count dropped to 2 while selectedIndex was 5, the old selection becomes tab 1.
		if (selectedIndex >= count) {
			selectedIndex = count - 1;
		}

		getTabView(selectedIndex).setSelected(false);
		selectedIndex = index;
		getTabView(selectedIndex).setSelected(true);
	}

	public void selectTab(int index) {
		int old = selectedIndex;
		setSelectedTab(index);
		View v = getTabView(index);
		// Focus is requested only when the selection actually changed. Selecting an out-of-range
		// index leaves the selection alone, and v is then null.
		if (old != index && v != null) {
			v.requestFocus();
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		int count = getTabCount();

		for (int i = 0; i < count; i++) {
			getTabView(i).setEnabled(enabled);
		}
	}

	@Override
	public void addView(View child) {
		// The child must already carry layout params, because their width is overwritten here. A
		// tabWidth of 0 from computePaging makes the tab fill the page instead.
		int index = pages.size() - 1;
		EditableTabWidget secondPage = pages.get(index);
		if (tabWidth > 0) {
			child.getLayoutParams().width = tabWidth;
		} else {
			child.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
		}

		View divider = child.findViewById(R.id.tabDivider);
		divider.setBackgroundColor(AppNavigator.getQuoteCache().inner());

		// the last page is full: start a new page with this tab
		if (tabWidth > 0
				&& secondPage.getChildTabViewAt(tabsPerPage - 2) != null) {

			if (index >= 0) {
				child.setBackgroundDrawable(createTabBackground(false));
				child.findViewById(R.id.tabDivider).setVisibility(View.GONE);
			} else {
				child.setBackgroundDrawable(createTabBackground(false));
				child.findViewById(R.id.tabDivider).setVisibility(View.VISIBLE);
			}

			child.setPadding(0, 0, 0, 0);
			child.invalidate();

			EditableTabWidget newPage = new EditableTabWidget(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
			params.setMargins(0, 0, 0, 0);
			newPage.setLayoutParams(params);
			pages.add(newPage);
			styleWidget(newPage);
			newPage.addView(child);
			super.addView(newPage);
			
		} else {
			// Tabs going onto the base page (index 0) show their divider, and tabs on later pages
			// hide it.
			if (index > 0) {
				child.setBackgroundDrawable(createTabBackground(false));
				child.findViewById(R.id.tabDivider).setVisibility(View.GONE);
			} else {
				child.setBackgroundDrawable(createTabBackground(false));
				child.findViewById(R.id.tabDivider).setVisibility(View.VISIBLE);
			}

			child.setPadding(0, 0, 0, 0);
			child.invalidate();
			secondPage.addView(child);
		}
		// Computed after the tab is attached, so this gives the tab's own global index in
		// insertion order.
		child.setOnClickListener(new TabClickListener(getTabCount() - 1));
		child.setOnFocusChangeListener(this);
	}

	public Drawable createTabBackground(boolean inset) {
		// StateListDrawable takes the first matching state, so selected wins over pressed, and the
		// wildcard entry must stay last as the fallback. Each call overwrites the three drawable
		// fields with the newest set.
		StateListDrawable bg = new StateListDrawable();
		selectedDrawable = createStripDrawable(AppNavigator.getQuoteCache().startColor(), AppNavigator.getQuoteCache().defaultAccent(), false);
		pressedDrawable = createStripDrawable(AppNavigator.getQuoteCache().startColor(), AppNavigator.getQuoteCache().defaultAccent(), inset);
		normalDrawable = createStripDrawable(AppNavigator.getQuoteCache().startColor(), AppNavigator.getQuoteCache().startColor(), inset);

		bg.addState(new int[] { android.R.attr.state_selected }, selectedDrawable);
		bg.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
		bg.addState(StateSet.WILD_CARD, normalDrawable);
		return bg;
	}

	private Drawable createStripDrawable(int color, int strokeCol, boolean inset) {
		// Builds a solid layer of color with a second layer of strokeCol drawn over it. With
		// inset, that second layer is shrunk by 2 × density on every side, leaving a rim of color
		// around it. Without inset, it covers the whole area.
		GradientDrawable front = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { color, color });
		front.setGradientCenter(0.5f, 0.5f);

		GradientDrawable back = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { strokeCol, strokeCol });
		back.mutate();
		
		InsetDrawable insetDrawable = new InsetDrawable(back, (int)(2 * BaseApplication.density), (int)(2 * BaseApplication.density), (int)(2 * BaseApplication.density), (int)(2 * BaseApplication.density));
		insetDrawable.mutate();
		LayerDrawable l = null;
		if(inset) {
			l = new LayerDrawable(new Drawable[]{front, insetDrawable});
		} else {
			l = new LayerDrawable(new Drawable[]{front, back});
		}
		l.mutate();
		
		return l;
	}

	void setTabListener(OnTabClickListener listener) {
		tabListener = listener;
	}

	public void onFocusChange(View v, boolean hasFocus) {
		// The list itself gaining focus hands focus to the selected tab. A tab gaining focus
		// becomes selected and is reported with byUser false. setTabListener must have been called
		// before any tab gains focus or is clicked.
		if (v == this && hasFocus && getTabCount() > 0) {
			getTabView(selectedIndex).requestFocus();
			return;
		}

		if (hasFocus) {
			int count = getTabCount();

			for (int i = 0; i < count; i++) {
				if (getTabView(i) == v) {
					setSelectedTab(i);
					tabListener.onTabSelected(i, false);
					break;
				}
			}
		}
	}

	class TabClickListener implements View.OnClickListener {
		private final int index;

		private TabClickListener(int index) {
			this.index = index;
		}

		public void onClick(View view) {
			tabListener.onTabSelected(index, true);
		}
	}

	public void addPage(EditableTabWidget basePage) {
		pages.add(basePage);
		styleWidget(basePage);
	}

	public EditableTabWidget getPage(int index) {
		return pages.get(index);
	}
	
	public void setTabHeight(int height) {
		this.tabHeight = height;
	}

	public void setTabHost(EditableTabHost host) {
		this.tabHost = host;
	}
	
	public void clearPages() {
		// Needs at least one page. The base page is kept, every page is emptied, and it is
		// re-added through addPage, which also resizes the drawer for one page.
		EditableTabWidget basePage = pages.get(0);

		for (EditableTabWidget p : pages) {
			p.removeAllViews();
		}
		pages.clear();
		removeAllViews();
		addPage(basePage);
	}

	public int getPageCount() {
		return pages.size();
	}
	
	public void computePaging(int parentWidth, int tabCount) {
		// Example: width 720 with minTabWidth 160 gives 4 per page. With 6 tabs, tabWidth becomes
		// 180. If the tabs fit (tabCount ≤ 4) or the width is under minTabWidth, tabWidth stays 0
		// and everything goes on one page at full width.
		tabsPerPage = parentWidth / minTabWidth;
		
		tabWidth = 0;
		if (tabsPerPage > 0 && tabsPerPage < tabCount) {
			tabWidth = parentWidth / tabsPerPage;
		}
	}
}
