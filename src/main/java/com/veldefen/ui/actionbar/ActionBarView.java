/*
 * Builds an action bar inside a RelativeLayout: a home container on the left (HomeView plus an
 * optional subtitle), a custom-view container to its right, a title between that container and a
 * right-aligned row of action buttons. setDisplayOptions compares option bits with the previous
 * call and shows, hides, adds or removes those pieces. setItems from the base class stores the
 * item list and calls refreshItems, which has ActionItemsView rebuild its buttons from the bar's
 * width. Items that do not fit go behind an overflow button that opens a GridPopup. iconTint is
 * static, so every instance and HomeView share the tint set by the latest construction.
 */
package com.veldefen.ui.actionbar;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import unnamed.ActionBarController;
import unnamed.AlertListView;
import unnamed.AppNavigator;
import unnamed.ColorStyle;
import unnamed.DrawableUtils;
import unnamed.GridPopup;
import unnamed.PopupMenuItem;
import unnamed.R;

@SuppressLint("NewApi")
public class ActionBarView extends AbsActionBarView {
	/**
	 * Returning true consumes the click; returning false, or having no listener, lets
	 * onHomeClicked finish the hosting Activity.
	 */
	public interface HomeClickListener {
		boolean onHomeClick(View view);
	}

	/**
	 * Inflated from action_bar_home, whose children with ids home and icon become iconView and
	 * logoView in onFinishInflate; the setters dereference those fields, so they work only after
	 * inflation has finished.
	 */
	public static class HomeView extends FrameLayout {
		private ImageView iconView;
		private ImageView logoView;
		private Drawable defaultIcon;
		private int iconResId;
		/**
		 * Written by onMeasure: the icon's measured width, and that width plus the icon's left and
		 * right margins.
		 */
		private int iconWidth;;
		private int iconSlotWidth;

		public HomeView(Context context) {
			this(context, null);
		}

		public HomeView(Context context, AttributeSet attrs) {
			super(context, attrs);

			// LayoutTransition exists from Honeycomb on, and getLayoutTransition returns null
			// unless layout changes are animated, hence both checks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				final LayoutTransition transition = getLayoutTransition();
				if (transition != null) {
					transition.setDuration(150);
				}
			}
		}

		public void setIconVisible(boolean visible) {
			iconView.setVisibility(visible ? VISIBLE : GONE);
		}
		
		public void setLogoVisible(boolean visible) {
			logoView.setVisibility(visible ? VISIBLE : GONE);
		}

		public void setLogo(Drawable drawable) {
			logoView.setImageDrawable(drawable);
		}

		/**
		 * A null drawable falls back to defaultIcon, which onFinishInflate sets only outside edit
		 * mode. Clearing iconResId keeps onConfigurationChanged from reloading an old resource
		 * over this drawable.
		 */
		public void setIconDrawable(Drawable drawable) {
			iconView.setImageDrawable(drawable != null ? drawable : defaultIcon);
			iconResId = 0;
		}

		/**
		 * The id is kept so onConfigurationChanged can reload the drawable for the new
		 * configuration; 0 clears the image.
		 */
		public void setIconResource(int resId) {
			iconResId = resId;
			iconView.setImageDrawable(resId != 0 ? getResources().getDrawable(
					resId) : null);
		}

		@Override
		protected void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			if (iconResId != 0) {
				setIconResource(iconResId);
			}
		}

		@Override
		public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
			// Only this view populates the event, so children add no text of their own and the
			// home button is announced once, by its content description.
			onPopulateAccessibilityEvent(event);
			return true;
		}

		@Override
		public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
			super.onPopulateAccessibilityEvent(event);
			final CharSequence cdesc = getContentDescription();
			if (!TextUtils.isEmpty(cdesc)) {
				event.getText().add(cdesc);
			}
		}

		@Override
		public boolean dispatchHoverEvent(MotionEvent event) {
			// Don't allow children to hover; we want this to be treated as a single
			// component.
			return onHoverEvent(event);
		}

		@Override
		protected void onFinishInflate() {
			iconView = (ImageView) findViewById(R.id.home);
			logoView = (ImageView) findViewById(R.id.icon);
			if (!isInEditMode()) {
				// iconTint is the outer class's static field; initViews assigns it before
				// inflating this view, so the tint is already set here.
				defaultIcon = DrawableUtils.createTintedDrawable(
						R.drawable.ic_home, iconTint);
			}

		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The icon is measured first; the logo is then measured with the icon slot as used
			// width. Example: icon 48 with margins 4+4 gives slot 56; a 100-wide logo with margins
			// 8+8 adds 116, so 172; an AT_MOST spec of 150 trims it to 150.
			measureChildWithMargins(iconView, widthMeasureSpec, 0,
					heightMeasureSpec, 0);

			final LayoutParams iconLp = (LayoutParams) iconView
					.getLayoutParams();
			final int iconMargins = iconLp.leftMargin + iconLp.rightMargin;

			iconWidth = iconView.getMeasuredWidth();
			iconSlotWidth = iconWidth + iconMargins;
			int maxWidth = iconView.getVisibility() == GONE ? 0 : iconSlotWidth;
			int maxHeight = iconLp.topMargin + iconView.getMeasuredHeight()
					+ iconLp.bottomMargin;

			if (logoView.getVisibility() != GONE) {
				// Measure logo
				measureChildWithMargins(logoView, widthMeasureSpec, maxWidth,
						heightMeasureSpec, 0);
				final LayoutParams logoLp = (LayoutParams) logoView
						.getLayoutParams();
				maxWidth += logoLp.leftMargin + logoView.getMeasuredWidth()
						+ logoLp.rightMargin;
				maxHeight = Math.max(maxHeight, logoLp.topMargin
						+ logoView.getMeasuredHeight() + logoLp.bottomMargin);

			} else if (iconMargins < 0) {
				// Negative margins push the left edge of any elements here
				// past the normal frame.
				maxWidth -= iconMargins;
			}

			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);

			// UNSPECIFIED matches neither case and keeps the computed size.
			switch (widthMode) {
			case MeasureSpec.AT_MOST:
				maxWidth = Math.min(maxWidth, widthSize);
				break;
			case MeasureSpec.EXACTLY:
				maxWidth = widthSize;
				break;
			}

			switch (heightMode) {
			case MeasureSpec.AT_MOST:
				maxHeight = Math.min(maxHeight, heightSize);
				break;
			case MeasureSpec.EXACTLY:
				maxHeight = heightSize;
				break;
			}

			setMeasuredDimension(maxWidth, maxHeight);

		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// The icon is drawn from x 0, ignoring its left margin, and centred vertically; x
			// becomes the icon slot width.
			int vCenter = (b - t) / 2;
			int width = getWidth();
			int x = 0;
			if (iconView.getVisibility() != GONE) {
				final LayoutParams lp = (LayoutParams) iconView
						.getLayoutParams();
				final int iconHeight = iconView.getMeasuredHeight();
				final int iconWidth = iconView.getMeasuredWidth();
				x = lp.leftMargin + iconWidth + lp.rightMargin;
				final int iconTop = vCenter - iconHeight / 2;
				iconView.layout(0, iconTop, iconWidth, iconTop + iconHeight);
			}
			l += x;

			final LayoutParams logoLp = (LayoutParams) logoView.getLayoutParams();
			final int logoHeight = logoView.getMeasuredHeight();
			final int logoWidth = logoView.getMeasuredWidth();
			int logoLeft;

			final int availableWidth = r - l;
			// The logo is centred in the width right of the icon but never starts before its start
			// margin. Example: r-l 200 and slot 56 leave 144; a 40-wide logo gives 144/2-20=52
			// against margin 8, so logoLeft is 56+52=108.
			logoLeft = x + Math.max(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? logoLp.getMarginStart() : logoLp.leftMargin, availableWidth / 2 - logoWidth / 2);

			// The logo is centred vertically but never placed above its top margin.
			final int logoTop = Math.max(logoLp.topMargin, vCenter - logoHeight
					/ 2);
			logoView.layout(logoLeft, logoTop, logoLeft + logoWidth, logoTop
					+ logoHeight);
		}

	}
	
	

	private HomeView homeView;
	private FrameLayout customViewContainer;
	private View customView;
	private ImageView logoView;
	private TextView titleView;
	private TextView subtitleView;
	private Drawable defaultHomeIcon;
	private Drawable homeIcon;
	/**
	 * -1 marks that setDisplayOptions has never run, so its first call treats every bit as
	 * changed.
	 */
	private int displayOptions = -1;
	private LinearLayout homeContainer;
	private HomeClickListener homeClickListener;
	private LayoutInflater inflater;
	private ActionItemsView itemsView;
		
	/**
	 * Static: each construction overwrites it for all instances, and HomeView reads it as well.
	 */
	private static int iconTint;
	private int rippleColor;

	public ActionBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public ActionBarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ActionBarView(Context context) {
		this(context, null, 0);
	}

	/**
	 * Order matters: iconTint and rippleColor are set before HomeView and item views are made, and
	 * itemsView and customViewContainer get ids before the title's rules refer to them.
	 */
	private void initViews() {
		Context context = getContext();

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (!isInEditMode()) {
			// The background drawable's name comes from a string resource; an id of 0 means no
			// such drawable and leaves the background alone.
			final int bgResId = BaseApplication.resources.getIdentifier(
					BaseApplication.resources.getString(R.string.action_bar_background),
					"drawable", context.getPackageName());
			if (bgResId != 0) {
				setDrawingCacheEnabled(false);
				setBackgroundDrawable(BaseApplication.resources.getDrawable(bgResId));
			}

		}

		float density = context.getResources().getDisplayMetrics().density;
		
		// With a style and outside edit mode, colours come from it and its background colour
		// replaces any drawable set above; otherwise gray and cyan are used.
		ColorStyle dummyStyle = AppNavigator.getQuoteCache();
		if (dummyStyle != null && !isInEditMode()){
			iconTint = dummyStyle.resolveColorA();
			rippleColor = dummyStyle.resolveColorC();
			setBackgroundColor(dummyStyle.paletteE());
		} else {
			iconTint = Color.GRAY;
			rippleColor = Color.CYAN;
		}
		// Reports a minimum width of 0 unless visible, so getMinimumWidth shows no reserved width
		// for a hidden title.
		titleView = new TextView(context){
			@Override
			public int getMinimumWidth() {
				if (getVisibility() == VISIBLE){
					return super.getMinimumWidth();
				} 
				return 0;
			}
		};
		titleView.setId(R.id.title);

		defaultHomeIcon = context.getResources().getDrawable(
				R.drawable.action_bar_logo);
		itemsView = new ActionItemsView(context);
		itemsView.setId(R.id.action_items);

		RelativeLayout.LayoutParams itemsViewLp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		itemsViewLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(itemsView, itemsViewLp);

		homeContainer = new LinearLayout(context){
			@Override
			protected void onMeasure(int widthMeasureSpec,
					int heightMeasureSpec) {
				// After a normal measure, the items row width is estimated as first button width
				// times button count. If the container would reach that row, it shrinks by that
				// amount. Example: bar 400 and three 48-wide buttons give 144; a width of 300 is
				// at least 256, so it becomes 156. Before the bar's first layout getWidth is 0, so
				// any positive width shrinks.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				int measuredWidth = getMeasuredWidth();
				if (itemsView.getChildCount() > 0){
					int itemsViewWidth = itemsView.getChildAt(0).getMeasuredWidth() * itemsView.getChildCount();
					if (measuredWidth >= ActionBarView.this.getWidth() - itemsViewWidth && measuredWidth > 0){
						setMeasuredDimension(measuredWidth - itemsViewWidth, getMeasuredHeight());
					}
				}
				
			}
		};
		homeContainer.setGravity(Gravity.CENTER_VERTICAL);
		homeContainer.setId(R.id.home_container);
		
		// 48dp in pixels, e.g. 96 at density 2.
		final int homeContainerHeight = (int)(48 * density);
		// Home button
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				homeContainerHeight);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		addView(homeContainer, rlp);
		
		homeView = (HomeView) inflater.inflate(R.layout.action_bar_home, homeContainer,
				false);
		RelativeLayout.LayoutParams homeViewLp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				homeContainerHeight);
		homeContainer.addView(homeView, homeViewLp);
		
	        // The home container shows a pressed-state background in rippleColor.
	        homeContainer.setBackgroundDrawable(AlertListView.createColorStateDrawable(rippleColor));
	        homeContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Bit 2: home is clickable
					if ((displayOptions & 2) != 0){
						onHomeClicked(v);
					}
					
				}
			});

		customViewContainer = new FrameLayout(context);
		customViewContainer.setId(R.id.custom_view_container);
		RelativeLayout.LayoutParams customLp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Placed right of the home container by default; setCustomView may swap this for centring
		// rules.
		customLp.addRule(RelativeLayout.RIGHT_OF, R.id.home_container);
		customLp.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(customViewContainer, customLp);

		logoView = new ImageView(context);
		if (!isInEditMode()) {
			logoView.setImageDrawable(DrawableUtils.createTintedDrawable(
					R.drawable.ic_home, iconTint));
			// The home icon is ic_home tinted with iconTint; the logo is action_bar_logo, hidden
			// until option bit 2 is set.
			homeView.setIconDrawable(DrawableUtils.createTintedDrawable(
					R.drawable.ic_home, iconTint));
			homeView.setLogo(getResources().getDrawable(
					R.drawable.action_bar_logo));
			homeView.setLogoVisible(false);
		} else {
			// In edit mode plain resources are used, without tint or style.
			homeView.setIconResource(R.drawable.ic_home);
			logoView.setImageResource(R.drawable.ic_home);
		}
		logoView.setClickable(false);
		logoView.setScaleType(ImageView.ScaleType.FIT_XY);
		
		final int dimension = (int)(24 * density);
		RelativeLayout.LayoutParams logoLp = new RelativeLayout.LayoutParams(
				dimension,
				dimension);
		logoView.setLayoutParams(logoLp);

		// Not added here; addSubtitle puts it into homeContainer when option bit 8 is set.
		subtitleView = new TextView(context);
		subtitleView.setTextAppearance(context, R.style.action_bar_subtitle);
		subtitleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		subtitleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		if (dummyStyle != null && !isInEditMode()) {
			subtitleView.setTextColor(dummyStyle.resolveColorD());
		}

		// INVISIBLE, unlike GONE, keeps the title's space in the RelativeLayout; showTitle reveals
		// it.
		titleView.setVisibility(View.INVISIBLE);
		titleView.setLines(1);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setGravity(Gravity.CENTER);
		titleView.setMinimumWidth((int)(100 * density));
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		if (dummyStyle != null && !isInEditMode()){
			titleView.setTextColor(dummyStyle.resolveColorD());
		}
		RelativeLayout.LayoutParams titleViewLp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		titleViewLp.addRule(RelativeLayout.CENTER_VERTICAL);
		titleViewLp.addRule(RelativeLayout.RIGHT_OF,
				customViewContainer.getId());
		titleViewLp.addRule(RelativeLayout.LEFT_OF, itemsView.getId());
		addView(titleView, titleViewLp);

	}

	/**
	 * A horizontal row of item buttons, rebuilt from the outer class's items when its width
	 * changes or refreshLayout runs.
	 */
	class ActionItemsView extends LinearLayout {

		public ActionItemsView(Context context) {
			super(context);
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.RIGHT);
			
			if (!isInEditMode()){
				setMinimumWidth((int)(BaseApplication.density * 48));
			}

		}

		private void addItem(final PopupMenuItem item) {
			View itemView = createItemView(item);
			
			
			
			// Inserted at index 0, so each new button lands left of earlier ones and the first
			// list item ends rightmost. addViewInLayout requests no layout; the posted rebuild in
			// onLayout does that.
			addViewInLayout(itemView, 0, itemView.getLayoutParams(), true);
		}
		
		private View createItemView(PopupMenuItem item){
			// An item's own drawable wins; otherwise its getIndent resource is used, tinted
			// outside edit mode. Clicks are forwarded to the item's clickListener.
			ImageView itemView = (ImageView) inflater.inflate(
					R.layout.action_bar_item, ActionItemsView.this, false);
			
			if (isInEditMode()){
				if (item.getIcon() == null){
					itemView.setImageResource(item.getIndent());
				} else {
					itemView.setImageDrawable(item.getIcon());
				}
				
			} else {
				if (item.getIcon() == null) {
					itemView.setImageDrawable(DrawableUtils
							.createTintedDrawable(item.getIndent(), iconTint));
				} else {
					itemView.setImageDrawable(item.getIcon());
				}
				itemView.setBackgroundDrawable(AlertListView.createColorStateDrawable(rippleColor));
			}
			itemView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					item.clickListener.onClick(v);
				}
			});
			return itemView;
		}
		

		void refreshLayout(){
			// Width 0 means no layout yet; onLayout will rebuild once a width is known.
			if (getWidth() != 0){
				layoutItems(getWidth());
			}
		}
		
		/**
		 * Starts at -1 so the first layout always counts as a width change, even to 0.
		 */
		private int lastWidth = -1;
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			// The rebuild is posted to the main handler instead of running inside this layout
			// pass, then requestLayout makes the new buttons get measured. An unchanged width
			// skips it.
			if (lastWidth != (r - l)){
				lastWidth = r - l;
				BaseApplication.mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						layoutItems(lastWidth);
						requestLayout();
					}
				});
			}
			
			if (lastWidth == 0 && titleView.getVisibility() == View.VISIBLE){
				titleView.getLayoutParams().width-= (int)(BaseApplication.density * 144);
			} else {
				// Width left for the home container, e.g. 400 - 144 = 256; a wider container gets
				// a fixed width of 256 that stays in its layout params.
				final int restWidth = ActionBarView.this.getMeasuredWidth() - lastWidth;
				if (homeContainer.getMeasuredWidth() > restWidth){
					homeContainer.getLayoutParams().width = restWidth; 
				}
			}
		}
		
		private void layoutItems(int width){
			removeAllViews();
			// The overflow click listener captures this list, so the popup shows the items from
			// this rebuild.
			final List<PopupMenuItem> overflowItems = new ArrayList<PopupMenuItem>();
			PopupMenuItem overflowItem = new PopupMenuItem("Menu", new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					GridPopup gridPopup = new GridPopup(getContext(), v);
					gridPopup.putItems((ArrayList<PopupMenuItem>) overflowItems, 0);
					gridPopup.showWithoutAnimation();
				}
			});
			overflowItem.setIndent(R.drawable.ic_overflow);
			// The overflow button is created first so its fixed width can size how many buttons
			// fit.
			View overflowItemView = createItemView(overflowItem);
			ViewGroup.LayoutParams overflowItemViewLp = overflowItemView.getLayoutParams();
			
			// The action_bar_item layout must declare a positive fixed width; 0 would divide by
			// zero. This row wraps its buttons, so the limit comes from the whole bar's width.
			int maxItems = ActionBarView.this.getWidth() / overflowItemViewLp.width;
			// Capped at item count. Example: bar 360 and buttons 48 give 7; one slot is kept for
			// the overflow button.
			if (maxItems > items.size()){
				maxItems = items.size();
			}
			
			
			// Items with a nonzero icon resource get their own button while they fit; the rest go
			// to the overflow popup.
			for (PopupMenuItem itemData: items) {
				if (itemData.getIndent() != 0 && getChildCount() < maxItems - 1){
					addItem(itemData);
				} else {
					overflowItems.add(itemData);
				}
			}
			// A lone overflowed item with an icon gets a button instead of the menu. Example: 7
			// icon items and maxItems 7 give 6 buttons, then the seventh as a button; 10 items
			// give 6 buttons plus the menu, rightmost.
			if (overflowItems.size() == 1 && overflowItems.get(0).getIndent() != 0){
				addItem(overflowItems.get(0));
			} else if (overflowItems.size() > 0) {
				addViewInLayout(overflowItemView, -1, overflowItemViewLp, true);
			}
			

		}
	}

	@SuppressLint("NewApi")
	private void onHomeClicked(View view) {
		// The listener is asked first; only if it is absent or returns false does the Activity
		// context, if any, finish.
		if (!(homeClickListener != null && homeClickListener.onHomeClick(view))) {
			if (getContext() instanceof Activity){
				((Activity) getContext()).finish();	
			}
			
		}
	}
	

	

	@SuppressLint("NewApi")
	public void setHomeClickListener(HomeClickListener homeClickListener) {
		this.homeClickListener = homeClickListener;

		
	}

	/**
	 * The view must be non-null. It is detached from any other parent and added to the container;
	 * if it is already there nothing changes, including when setDisplayOptions calls this again.
	 */
	public void setCustomView(View view) {
		customView = view;
		if (customView.getParent() != customViewContainer) {
			if (customView.getParent() instanceof ViewGroup) {
				((ViewGroup) customView.getParent()).removeView(customView);
			}

		}
		if (customView.getParent() != customViewContainer) {
			customViewContainer.addView(customView);
			if (customView.getLayoutParams() instanceof  ActionBarController.ActionBarLayoutParams){
				ActionBarController.ActionBarLayoutParams lp = (ActionBarController.ActionBarLayoutParams) customView.getLayoutParams();
				// Horizontal centring centres the container across the bar; RIGHT_OF with anchor 0
				// drops the rule that kept it right of the home container.
				if ((lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL){
					RelativeLayout.LayoutParams containerLp = (LayoutParams) customViewContainer.getLayoutParams();
					containerLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
					containerLp.addRule(RelativeLayout.RIGHT_OF, 0);
				} 
				// Only gravity centred on both axes centres the container in the whole bar. Rules
				// added here stay on the container for later calls.
				if ((lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL
						&& (lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL){
					RelativeLayout.LayoutParams containerLp = (LayoutParams) customViewContainer.getLayoutParams();
					containerLp.addRule(RelativeLayout.CENTER_IN_PARENT);
					containerLp.addRule(RelativeLayout.RIGHT_OF, 0);
				}

			}
			
		}
	}

	public void setHomeIcon(Drawable drawable) {
		// Kept so setDisplayOptions can restore it when option bit 1 is cleared.
		homeIcon = drawable;
		homeView.setLogo(drawable);
	}

	public void setSubtitle(CharSequence text) {
		subtitleView.setText(text);
	}

	public void setSubtitleResource(int resId) {
		subtitleView.setText(resId);
	}

	/**
	 * Size of the subtitle text, in scaled pixels.
	 */
	public void setSubtitleTextSize(int size) {
		subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	private void addSubtitle() {
		// Runs only with bit 8 set; the subtitle is moved from any other parent and appended after
		// HomeView in the home container, and a second call adds nothing.
		if ((displayOptions & 8) != 0
				&& subtitleView.getParent() != homeContainer) {
			if (subtitleView.getParent() instanceof ViewGroup){
				((ViewGroup)subtitleView.getParent()).removeView(subtitleView);
			}
			homeContainer.addView(subtitleView);
			
		}
	}

	private void removeSubtitle() {
		homeContainer.removeView(subtitleView);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	// Option bits: 1 logo drawable, 2 home logo shown and clickable, 4 home icon,
	// 8 subtitle, 0x10 custom view, 0x81 title.
	public void setDisplayOptions(int opts) {
		// The XOR marks changed bits. Example: old 0x06 and new 0x0A give 0x0C, so bit 4 hides the
		// icon and bit 8 adds the subtitle. A change only in 0x80 falls outside 0x1f and does
		// nothing.
		int flagDelta = this.displayOptions == -1 ? -1
				: opts ^ this.displayOptions;
		this.displayOptions = opts;
		if ((flagDelta & 0x1f) != 0) {
			if ((flagDelta & 4) != 0) {
				final boolean setUp = (opts & 4) != 0;
				homeView.setIconVisible(setUp);

			}
			if ((flagDelta & 1) != 0) {
				// Bit 1 picks action_bar_logo; without it, homeIcon from setHomeIcon is shown,
				// which may be null.
				final boolean useLogo = defaultHomeIcon != null
						&& (opts & 1) != 0;
				homeView.setLogo(useLogo ? defaultHomeIcon : homeIcon);
			}

			if ((flagDelta & 8) != 0) {
				if ((this.displayOptions & 8) != 0) {
					addSubtitle();
				} else {
					removeSubtitle();
				}
			}
			// HomeView shows with bit 2, or with bit 4 without bit 2. Example: options 4 hide the
			// logo but keep the icon visible; options 0 make HomeView GONE.
			final boolean homeSet = (opts & 2) != 0;
			final boolean homeAsUp = (this.displayOptions & 4) != 0;
			final boolean iconVisible = !homeSet && homeAsUp;

			homeView.setLogoVisible(homeSet);
			homeView.setVisibility((homeSet || iconVisible) ? View.VISIBLE : View.GONE);

			if ((flagDelta & 0x81) != 0) {
				if ((this.displayOptions & 0x81) != 0) {
					showTitle();
				} else {
					hideTitle();
				}
			}
			// Bit 0x10 only adds or removes the custom view when one has been set.
			if (((flagDelta & 0x10) != 0)
					&& customView != null) {
				if ((opts & 0x10) != 0) {
					setCustomView(customView);
				} else {
					customViewContainer.removeView(customView);
				}
			}

		}

	}

	public void setTitle(CharSequence title) {
		// The text is stored even when showTitle leaves the title hidden.
		titleView.setText(title);
		showTitle();
	}

	public void setTitleResource(int resId) {
		titleView.setText(resId);
		showTitle();
	}

	private void showTitle() {
		// The show_title boolean resource must also be true for the title to appear.
		final boolean titleEnabled = BaseApplication.resources.getBoolean(R.bool.show_title);
		if (((displayOptions & 0x81) != 0) && titleEnabled){
			titleView.setVisibility(View.VISIBLE);
		}

	}

	private void hideTitle() {
		titleView.setVisibility(INVISIBLE);
	}

	@Override
	void refreshItems() {
		// An empty list clears the buttons at once; otherwise refreshLayout rebuilds, but only
		// once the row has a width.
		if (items.isEmpty()){
			itemsView.removeAllViews();
		} else {
			itemsView.refreshLayout();
		}
	}

}
