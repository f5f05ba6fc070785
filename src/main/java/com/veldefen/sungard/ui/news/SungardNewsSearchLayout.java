/*
 * Holds the news search form. After inflation it finds its child views once, styles them, and
 * hands them to the activity through getters. The four picker rows share a title/value pattern set
 * up by setupRow, and a single click listener from setRowsClickListener serves all of them, so the
 * caller tells them apart by view id. The advanced row's value text works as a collapsible
 * "slider" whose visibility and text are set through hideSlider, showSlider and setSliderText. The
 * operator switch reads OR when off and AND when on.
 */
package com.veldefen.sungard.ui.news;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.HoloButton;
import com.veldefen.ui.views.SwitchView;
import com.veldefen.ui.views.pagerindicator.IcsLinearLayout;

import unnamed.AppNavigator;
import unnamed.DrawableUtils;
import unnamed.R;

public class SungardNewsSearchLayout
        extends RelativeLayout {
    private View topDivider;
    private EditText searchEditText;
    private RelativeLayout symbolRow;
    private RelativeLayout subjectRow;
    private RelativeLayout currencyRow;
    private RelativeLayout countryRow;
    private LinearLayout labelsContainer;
    private HoloButton searchButton;
    private SwitchView operatorSwitch;
    private RelativeLayout advancedRow;

    public SungardNewsSearchLayout( final Context context ) {
        super( context );
    }

    public SungardNewsSearchLayout( final Context context,
                                    final AttributeSet attrs ) {
        super( context, attrs );
    }

    /**
     * Child views exist only once inflation has finished, so binding happens here; before this
     * call the getters return null.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    private String getResourceString( final int id ) {
        return this.getContext().getString( id );
    }

    private void bindViews() {
        final IcsLinearLayout result = ( IcsLinearLayout )
                findViewById( R.id.rows_container );

        result.setBackgroundColor( AppNavigator
                .getQuoteCache().startColor() );

        result.setOrientation( LinearLayout.VERTICAL );
        final ShapeDrawable divider = new ShapeDrawable();
        divider.setColorFilter( AppNavigator
                .getQuoteCache().inner(), PorterDuff.Mode.SRC );

        // Divider height is one density-independent pixel turned into pixels, e.g. density 2.0
        // gives 2 px, and SHOW_DIVIDER_MIDDLE draws dividers only between rows.
        divider.setIntrinsicHeight( ( int )
                ( BaseApplication.density
                        * 1.0F ) );
        result.setDividerDrawable( divider );
        result.setShowDividers( LinearLayout.SHOW_DIVIDER_MIDDLE );
        topDivider = findViewById( R.id.top_divider );

        searchEditText = ( ( EditText )
                findViewById( R.id.search_edit_text ) );

        topDivider.setBackgroundDrawable( DrawableUtils
                .createAccentGradient( false ) );

        searchEditText.setHint( R.string.search_hint );
        // The activity's editor listener reacts to this search action.
        searchEditText.setImeOptions( EditorInfo.IME_ACTION_SEARCH );
        symbolRow = ( ( RelativeLayout )
                findViewById( R.id.symbol_row ) );

        // These placeholders match the ones the activity writes when a list is emptied.
        setupRow( symbolRow,
                getResourceString( R.string.symbols_title ),
                "All symbols" );

        subjectRow = ( ( RelativeLayout )
                findViewById( R.id.subject_row ) );

        setupRow( subjectRow,
                getResourceString( R.string.subjects_title ),
                "All subjects" );

        currencyRow = ( ( RelativeLayout )
                findViewById( R.id.currency_row ) );

        setupRow( currencyRow,
                getResourceString( R.string.currencies_title ),
                "All currencies" );

        countryRow = ( ( RelativeLayout )
                findViewById( R.id.country_row ) );

        setupRow( countryRow,
                getResourceString( R.string.countries_title ),
                "All countries" );

        labelsContainer = ( ( LinearLayout )
                findViewById( R.id.labels_container ) );

        labelsContainer.setMinimumHeight( ( int )
                getResources()
                        .getDimension( R.dimen.row_height ) );

        final TextView searchLabel = ( TextView )
                findViewById( R.id.search_label );

        searchLabel.setTypeface( Typeface.DEFAULT_BOLD );
        searchLabel.setTextColor( AppNavigator
                .getQuoteCache().padding() );

        searchButton = ( ( HoloButton )
                findViewById( R.id.search_button ) );

        operatorSwitch = ( ( SwitchView )
                findViewById( R.id.operator_switch ) );

        operatorSwitch.setTextOff( "OR" );
        operatorSwitch.setTextOn( "AND" );
        operatorSwitch.setFocusable( true );
        operatorSwitch.setClickable( true );
        advancedRow = ( ( RelativeLayout )
                findViewById( R.id.advanced_row ) );

        // The advanced row starts with an empty value; that value view later carries the query
        // summary.
        setupRow( advancedRow,
                getResourceString( R.string.advanced_title ),
                "" );
    }

    /**
     * Gives a row the standard height, a bold title and a plain value text in the same color;
     * every row passed here must contain row_title and row_value views.
     */
    private void setupRow( final RelativeLayout row, final String title, final String hint ) {
        row.setMinimumHeight( ( int )
                getResources()
                        .getDimension( R.dimen.row_height ) );

        TextView lbl = ( TextView )
                row.findViewById( R.id.row_title );

        lbl.setTypeface( Typeface.DEFAULT_BOLD );
        lbl.setTextColor( AppNavigator
                .getQuoteCache().padding() );

        lbl.setText( title );
        TextView val = ( TextView )
                row.findViewById( R.id.row_value );

        val.setTypeface( Typeface.DEFAULT );
        val.setTextColor( AppNavigator
                .getQuoteCache().padding() );

        val.setText( hint );
    }

    public EditText getSearchEditText() {
        return searchEditText;
    }

    public SwitchView getOperatorSwitch() {
        return operatorSwitch;
    }

    public HoloButton getSearchButton() {
        return searchButton;
    }

    /**
     * The advanced row is not included, so only the four picker rows open pickers.
     */
    public void setRowsClickListener( final View.OnClickListener listener ) {
        symbolRow.setOnClickListener( listener );
        subjectRow.setOnClickListener( listener );
        currencyRow.setOnClickListener( listener );
        countryRow.setOnClickListener( listener );
    }

    public RelativeLayout getSymbolRow() {
        return symbolRow;
    }

    public RelativeLayout getSubjectRow() {
        return subjectRow;
    }

    public RelativeLayout getCurrencyRow() {
        return currencyRow;
    }

    public RelativeLayout getCountryRow() {
        return countryRow;
    }

    /**
     * Looked up on each call instead of being cached in a field.
     */
    public HoloButton getToggleButton() {
        return ( HoloButton )
                advancedRow.findViewById( R.id.toggle_button );
    }

    public void hideSlider() {
        this.setSliderVisibility( View.GONE );
    }

    public void showSlider() {
        this.setSliderVisibility( View.VISIBLE );
    }

    /**
     * Only the advanced row's value text is hidden or shown; its title and toggle button stay
     * visible.
     */
    private void setSliderVisibility( final int visibility ) {
        ( advancedRow.findViewById( R.id.row_value ) )
                .setVisibility( visibility );
    }

    public void setSliderText( final String text ) {
        ( ( TextView ) advancedRow
                .findViewById( R.id.row_value ) ).setText( text );
    }
}
