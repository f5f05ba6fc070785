/*
 * Shows one calendar event and the history of its story as swipeable pages. onCreate binds the
 * header from the event in the intent, shows a loading view and asks CalendarManager for the story
 * history. The callback's onBatchLoaded hides the loader and calls loadPages, which builds the
 * overview page and, when at least two released values exist, a table page and a chart page.
 * loadPages then places them in a pager, a single container or a side-by-side layout, depending on
 * the layout and screen size. On large screens an orientation change detaches the page views,
 * inflates the layout again and places the same pages again. A fast right swipe on the first page
 * closes the screen.
 */
package com.veldefen.ui.calendar.event;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.veldefen.calendar.Event;
import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.FlipsViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import unnamed.AppContext;
import unnamed.AppNavigator;
import unnamed.BaseView;
import unnamed.CalendarManager;
import unnamed.ColorStyle;
import unnamed.EventBatch;
import unnamed.EventBlock;
import unnamed.EventChartView;
import unnamed.EventDetailView;
import unnamed.EventTableView;
import unnamed.GridPopup;
import unnamed.R;

/**
 * Pages live in pageList and are built once, on the first loadPages call, so later placements
 * reuse the same view objects.
 */
public class CalendarStoryActivity extends BaseActivity {

	ViewPager viewPager = null;	
	List<BaseView> pageList = null;
	int pageIndex = -1;
	CalendarManager.EventCallback pagerListener = null;
	/**
	 * Each page is a BaseView whose view field is the page view, and the BaseView itself serves as
	 * the pager's key object.
	 */
	class StoryPagerAdapter extends PagerAdapter { 
		ViewPager pager;
		List<BaseView> pages = null;
		public StoryPagerAdapter(ViewPager pager, List<BaseView> pages) {
			this.pager = pager;
			this.pages = pages;
		}

		@Override
        public int getCount() {
            return pages.size();
        }
		
		@Override
        public boolean isViewFromObject(View view, Object object) {
            // The key returned by instantiateItem is the BaseView, so a view matches when it is
            // that page's own view.
            return ((BaseView) object).view == view;
        }
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(((BaseView) object).view);			
		}		
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			BaseView page = pages.get(position);
			if (container.indexOfChild(page.view) == -1) {
				container.addView(page.view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			return page;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// Reports the page's current index in the list backing the adapter.
			return pages.indexOf(object);
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return pages.get(position).title;
		}
	}
	
	CalendarStoryActivity.StoryPagerAdapter pagerAdapter = null;
	GestureDetector gestureDetector = null;
	private View loadingView = null;
	EventDetailView overviewPage = null;
	EventTableView secondPage = null;
	EventChartView thirdPage = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A price scale of -1 sends the user to the app's default activity and ends this one
        // before anything is bound.
        if (AppContext.getInstance().getPriceScale() == -1) {
    		startActivity(new Intent().setClass(this,
    				getAppInstance().getDefaultActivityClass()));
            finish();
        	return;
    	}
        orientation = getResources().getConfiguration().orientation;
        Event event = (Event) getIntent().getSerializableExtra("com.veldefen.calendar_event");
        // A non-empty parent id names the story; otherwise the event's own storyId is used.
        final String story = event.parent.length() > 0 ? event.parent : event.storyId;
        bindHeader(event);
        pagerListener = new CalendarManager.EventCallback() {

        	@Override
			public void onBlockLoaded(EventBlock block) {
			}

			@Override
			public void onBlockRemoved(EventBlock block) {
				// The loading view is also hidden when a block is removed, so the spinner does not
				// stay up without a batch.
				if (loadingView != null) {
					loadingView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onEventsLoaded(List<Event> events) {
			}

			@Override
			public void onBatchLoaded(EventBatch batch) {
				if (loadingView != null) {
					loadingView.setVisibility(View.GONE);
				}
				loadPages(batch);
			}
		
        };
        // Inflated after bindHeader, because setContentView there creates the layout that holds
        // the stub.
        loadingView = ((ViewStub) findViewById(R.id.dr)).inflate();
        CalendarManager.getInstance().requestStoryHistory(story, pagerListener);
	}
	
	/**
	 * Sets the layout, so every call replaces the screen's view tree.
	 */
	private void bindHeader(Event event) {
		setContentView(R.layout.x);
        findViewById(R.id.cZ).setBackgroundColor(AppNavigator.getQuoteCache().startColor());
        String title = event.headline;
        // A known release time adds a date in brackets: weekly events show day and month, other
        // events only the month, and the year is added when it differs from the current one, for
        // example "dd MMMM yyyy" for a weekly event from another year.
        if (event.realTime != -1) {
	        Calendar time = Calendar.getInstance();
	        int year = time.get(Calendar.YEAR);
	        time.setTimeInMillis(event.realTime);
			if (time.get(Calendar.YEAR) == year) {
				title = "week".equalsIgnoreCase(event.recurrenceType) ? title + " (" + DateFormat.format("dd MMMM", event.realTime) + ")"
						: title + " (" + DateFormat.format("MMMM", event.realTime) + ")";
			} else {
				title = "week".equalsIgnoreCase(event.recurrenceType) ? title
						+ " (" + DateFormat.format("dd MMMM yyyy", event.realTime) + ")"
						: title + " (" + DateFormat.format("MMM yyyy", event.realTime) + ")";
			}
        }
        // When the boolean resource is false, four tabs stand in for the title.
        setActionBarTitle(14, BaseApplication.resources.getBoolean(R.bool.b) ? title :"\t\t\t\t");
	}
	
	// closes the story on a right swipe while the first page is shown
	class SwipeCloseListener extends GestureDetector.SimpleOnGestureListener {
		int minDistance;
		
		/**
		 * Adding 0.5 before the cast rounds to the nearest pixel; at density 2 this is 300.
		 */
		int minVelocity = (int) (BaseApplication.density * 150 + 0.5f);
		private MotionEvent lastDownEvent;
		public SwipeCloseListener() {
			// At density 2 a right swipe must cover 600 px on a large screen or 200 px otherwise.
			float distance = BaseApplication.largeScreen ? 300.0f : 100.0f;
			minDistance = (int) (BaseApplication.density * distance);
		}
		@Override
		public boolean onDown(MotionEvent e) {
			lastDownEvent = e;
			return super.onDown(e);
		}
		
		@Override
		public boolean onFling(MotionEvent ev1, final MotionEvent ev2, final float velocityX, final float velocityY) {
			// The first event can arrive null, so the event stored in onDown is used instead.
			if (ev1 == null) {
				ev1 = lastDownEvent;
			}
			// Any exception in the distance checks is swallowed and the fling is reported as not
			// handled.
			try {
				if ((ev1.getX() - ev2.getX() > minDistance) && Math.abs(velocityX) > minVelocity) {
					// a left swipe does not close the screen
				} else if ((ev2.getX() - ev1.getX() > minDistance) && Math.abs(velocityX) > minVelocity) {
					// Closing is limited to the first page so that right swipes on later pages
					// still move the pager back.
					if (viewPager == null || viewPager.getCurrentItem() == 0) {
						CalendarStoryActivity.this.finish();
						return true;
					}	
				}
			} catch (Exception e) {
			}
			
			return false;
		}
	}
	
	private void loadPages(EventBatch batch) {	
		// The batch may be null when pages are only being placed again after a rotation; the loop
		// then counts nothing, which matters only on the first call.
		Event event = (Event) getIntent().getSerializableExtra("com.veldefen.calendar_event");
		
		// the table and chart pages are only shown with at least two released values
		int histories = 0;
		if (batch != null) {
			// Counting stops at two, as the code only checks for more than one released value.
			for (Event e : batch.events) {
				if (!Double.isNaN(e.actual)) {
					histories++;
					if (histories > 1) {
						break;
					}
				}
			}
		}
		
		viewPager = (ViewPager) findViewById(R.id.cA);
		// Pages are created only once; later calls skip this block and only attach the existing
		// views to the new layout.
		if (overviewPage == null) {
			pageList = new ArrayList<BaseView>();
			ColorStyle style = getAppInstance().getColorStyle();
			overviewPage = new EventDetailView(this, style);
			overviewPage.bindEvent(event);
			overviewPage.title = BaseApplication.resources.getString(R.string.fw);
			if (batch != null) {
				overviewPage.setBody(batch.text);
			}
			pageList.add(overviewPage);
			if (histories > 1) {
				secondPage = new EventTableView(this);
				secondPage.title =  BaseApplication.resources.getString(R.string.cH);
				if (batch != null) {
					secondPage.showEvents(batch);
				}
				pageList.add(secondPage);
				
				thirdPage = new EventChartView(this);
				if (batch != null) {
					thirdPage.showEvents(batch);
				}
				thirdPage.title = BaseApplication.resources.getString(R.string.aM);
				String label = BaseApplication.resources.getString(R.string.n);
				// The chart label gets the event's symbol in brackets when there is one.
				if (event.symbol.length() != 0) {
					label += " (" + event.symbol + ")";
				}
				thirdPage.setLabel(label);
				pageList.add(thirdPage);
			} 
		}
		
		
		gestureDetector = new GestureDetector(this, new SwipeCloseListener());
		if (viewPager != null) { 
			List<BaseView> pages = null;
			// On large screens the chart sits in its own panel beside the pager, so it is taken
			// out of a copy of the page list; removing it from that copy leaves pageList
			// unchanged.
			if (BaseApplication.largeScreen) {
				pages = new ArrayList<BaseView>(pageList);
				pages.remove(thirdPage);
				if (thirdPage != null) {
					((ViewGroup)findViewById(R.id.aF)).addView(thirdPage.view);
				} else {
					findViewById(R.id.aF).setVisibility(View.GONE);
				}
				if (secondPage == null) {
					findViewById(R.id.bL).setVisibility(View.GONE);
				}
				((FlipsViewPager)viewPager).setDotContainer((LinearLayout)findViewById(R.id.bK));
			} else {
				pages = pageList;
				
				PagerTabStrip pagerTab = (PagerTabStrip) findViewById(R.id.cB);
				pagerTab.setTabIndicatorColor(AppNavigator.getQuoteCache().padding());
				pagerTab.setTextColor(AppNavigator.getQuoteCache().padding());
			}
			
			// With only the overview page, the pager is left unused and the overview fills the
			// single-page container, which also carries the swipe-to-close handling.
			if (secondPage == null && thirdPage == null && findViewById(R.id.do__2) != null) {
				RelativeLayout singleRoot = (RelativeLayout) findViewById(R.id.do__2);
				singleRoot.setVisibility(View.VISIBLE);
				singleRoot.addView(overviewPage.view);
				singleRoot.setClickable(true);
				singleRoot.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return gestureDetector.onTouchEvent(event);
					}
				});
			} else {
				pagerAdapter = new StoryPagerAdapter(viewPager, pages);
				viewPager.setAdapter(pagerAdapter);
				viewPager.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return gestureDetector.onTouchEvent(event);
					}
				});
			}
		} else {
			// A layout without a pager shows the overview and the table side by side above the
			// chart when both exist; otherwise it falls back to the single container.
			if (thirdPage != null && secondPage != null) {
				LinearLayout.LayoutParams oneParams = null;
				LinearLayout.LayoutParams twoParams = null;
				LinearLayout.LayoutParams threeParams = null;
				LinearLayout thirdLayout = (LinearLayout) findViewById(R.id.bU);
				LinearLayout firstTwoLayout = (LinearLayout)findViewById(R.id.bV);
				oneParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
				// twoParams and threeParams are one object, so the overview and the table share
				// the same weight and margins.
				twoParams = threeParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
				oneParams.weight = 1;
				twoParams.weight = 1;

				// Margins of minus 3 dp pull the bordered page backgrounds over each other; at
				// density 2 this is 6 px.
				threeParams.leftMargin = (int) (-3 * BaseApplication.density);
				threeParams.rightMargin = (int)(-3 * BaseApplication.density);
				threeParams.bottomMargin = (int)(-3 * BaseApplication.density);
				oneParams.leftMargin = (int)(-3 * BaseApplication.density);
				oneParams.rightMargin = (int)(-3 * BaseApplication.density);
				oneParams.topMargin = (int)(-3 * BaseApplication.density);				
				overviewPage.view.setBackgroundResource(R.drawable.aq);
				secondPage.view.setBackgroundResource(R.drawable.aq);
				thirdPage.view.setBackgroundResource(R.drawable.aq);
				
				
				overviewPage.view.setLayoutParams(threeParams);
				secondPage.view.setLayoutParams(threeParams);
				thirdPage.view.setLayoutParams(oneParams);
				firstTwoLayout.addView(overviewPage.view);
				firstTwoLayout.addView(secondPage.view);
				thirdLayout.addView(thirdPage.view);
				thirdLayout.setClickable(true);
				thirdLayout.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return gestureDetector.onTouchEvent(event);
					}
				});
			} else {
				RelativeLayout singleRoot = (RelativeLayout) findViewById(R.id.do__2);
				singleRoot.setVisibility(View.VISIBLE);
				singleRoot.addView(overviewPage.view);
				singleRoot.setClickable(true);
				singleRoot.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return gestureDetector.onTouchEvent(event);
					}
				});
			}
		}
	}
	
	@Override
	public void goUp(View v) {
		finish();
	}
	
	GridPopup menuDialog;
	
	int orientation = -1;
	/**
	 * A tap while the menu is showing only closes it.
	 */
	public void verticalMenu(View view) {
		if (menuDialog != null && menuDialog.isShowing()) {
			menuDialog.dismiss();
			return;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only large screens rebuild on rotation, because only they place pages in a separate
		// chart panel and different layouts.
		if (newConfig.orientation != orientation && BaseApplication.largeScreen) {
			// Views must leave their old parents before loadPages adds them to the new layout, as
			// Android does not allow a view to have two parents.
			detachPageViews();
			Event event = (Event) getIntent().getSerializableExtra("com.veldefen.calendar_event");
			bindHeader(event);
			// Without an overview page the history has not loaded yet, and onBatchLoaded will
			// place the pages later.
			if (overviewPage != null) {
				loadPages(null);
			}
			orientation = newConfig.orientation;
		}
		super.onConfigurationChanged(newConfig);
	}
	
	private void detachPageViews() {
		if (pageList != null) {
			for (BaseView v : pageList) {
				if (v.view.getParent() != null) {
					((ViewGroup)v.view.getParent()).removeView(v.view);
				}
			}
		}
	}
}
