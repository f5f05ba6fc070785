/*
 * Layout that, once its children are inflated, sets the calendar search hint and a keyboard search
 * action on its search_edit field. onFinishInflate is the first point where findViewById can see
 * those children.
 */
package com.veldefen.sungard.ui.news;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import unnamed.R;

public class CalendarSearchLayout extends RelativeLayout {
    public CalendarSearchLayout (Context context) {
        super(context);
    }

    public CalendarSearchLayout (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate () {
        super.onFinishInflate();

        setupSearchField();
    }

    private void setupSearchField () {
        EditText editSearch = (EditText) findViewById(R.id.search_edit);

        editSearch.setHint(R.string.calendar_search_hint);
        editSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    }
}
