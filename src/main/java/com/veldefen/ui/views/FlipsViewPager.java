/*
 * A ViewPager that can show a row of dots, one per page, inside a LinearLayout passed in through
 * setDotContainer. The current page's dot uses presence_online and the others use
 * presence_invisible. Dots are built in setAdapter, so setDotContainer must be called first or no
 * dots appear. The pager keeps an internal page change listener for the dots and passes every
 * callback on to the listener set from outside.
 */
package com.veldefen.ui.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppNavigator;

public class FlipsViewPager extends ViewPager {
    private List<View> dots;
    private OnPageChangeListener pageListener;
    private LinearLayout dotContainer;

    public FlipsViewPager(final Context context) {
        this(context, null);
    }

    public FlipsViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // super is called directly so that this internal listener is installed; the overridden
        // setter below would only store it.
        super.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(final int i) {
                if (dots != null && !dots.isEmpty())
                    updateDots(i);
                if (pageListener != null)
                    pageListener.onPageSelected(i);
            }

            @Override
            public void onPageScrolled(final int i, final float v, final int i2) {
                if (pageListener != null)
                    pageListener.onPageScrolled(i, v, i2);
            }

            @Override
            public void onPageScrollStateChanged(final int i) {
                if (pageListener != null)
                    pageListener.onPageScrollStateChanged(i);
            }
        });
    }

    private void updateDots(int i) {
        // Indices past the last dot are ignored, for example when the adapter is null and the list
        // is empty.
        if (dots == null || i >= dots.size())
            return;
        for (View dot : dots)
            dot.setBackgroundResource(android.R.drawable.presence_invisible);
        dots.get(i).setBackgroundResource(android.R.drawable.presence_online);
    }

    @Override
    public void setCurrentItem(final int position) {
        super.setCurrentItem(position);
        if (dots != null && !dots.isEmpty())
            updateDots(position);
    }

    @Override
    public void setOnPageChangeListener(final OnPageChangeListener listener) {
        // The outside listener is only stored; the internal listener calls it after updating the
        // dots, and setting null stops the forwarding.
        pageListener = listener;
    }

    @Override
    public void setAdapter(final PagerAdapter adapter) {
        super.setAdapter(adapter);
        buildDots(adapter);
        // The dots are built before getCurrentItem() is used to mark the current one.
        updateDots(getCurrentItem());
    }

    private void buildDots(PagerAdapter adapter) {
        if (dotContainer == null) return;
        dotContainer.setBackgroundColor(AppNavigator.getQuoteCache().startColor());
        // Old dots are removed first, so a new adapter replaces the row instead of adding to it.
        if (dots != null)
            for (View old : dots)
                dotContainer.removeView(old);
        dots = new ArrayList<>();
        if (adapter == null) return;
        // All dots share one params object: 10 dp wide with 5 dp margins on each side and 10 dp
        // padding. At density 2 that is 20 px wide, with 10 px margins and 20 px padding.
        int size = (int) (10 * BaseApplication.density);
        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(size, LayoutParams.WRAP_CONTENT);
        lps.leftMargin  = (int) (5 * BaseApplication.density);
        lps.rightMargin = (int) (5 * BaseApplication.density);

        int padding     = (int) (10 * BaseApplication.density);
        int j = 0;
        for(int i = 0; i < adapter.getCount(); i++) {
            final View dot = new View(getContext());
            dot.setLayoutParams(lps);
            dot.setPadding(padding, padding, padding, padding);
            // Each click handler keeps its own index. setCurrentItem(index) is the override above,
            // so tapping a dot also updates the dots.
            final int index = j;
            dot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentItem(index);
                }
            });
            dotContainer.addView(dot);
            dots.add(dot);
            j++;
        }
    }

    public void setDotContainer(LinearLayout mDotsContainer) {
        dotContainer = mDotsContainer;
    }
}
