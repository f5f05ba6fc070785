/*
 * Lets a user build a news search from a keyword, an AND/OR operator and four optional pick lists
 * (symbols, subjects, currencies, countries), and returns it to the caller as an ACTION_SEARCH
 * intent. Each list holds "key|label" entries. The labels feed the row texts and a live summary
 * line, and the keys are joined into the result bundle. Choices are restored from and saved to a
 * PreferencesStore scoped to the signed-in account's email, and those stored values are the
 * baseline that decides whether leaving needs confirmation. Row taps start picker activities whose
 * results come back through onActivityResult, routed by request code.
 */
package com.veldefen.sungard.ui.news;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldefen.sungard.fields.FieldTreeTypeDTO;
import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.sungard.ui.search.AdvancedSearchComponentActivity;
import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.HoloButton;
import com.veldefen.ui.views.SwitchView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import unnamed.PreferencesStore;
import unnamed.StringUtils;
import unnamed.CustomDialog;
import unnamed.R;
import unnamed.UserAccount;

/**
 * News search module with advanced search
 */
public class SungardNewsSearchActivity extends BaseActivity {

    /**
     * Inflated form that owns every widget; it is set in onCreate and read by nearly every other
     * method, so none of them may run before that.
     */
    private SungardNewsSearchLayout layout;

    /**
     * Per-account store, which is also the baseline that hasUnsavedChanges compares against.
     */
    private PreferencesStore preferences;
    /**
     * Current search text, upper-cased with the default locale on every edit; it can be null or
     * blank.
     */
    private String keyword;
    /**
     * Picked entries as "key|label" strings; null rather than empty when nothing is picked, which
     * the list setters enforce.
     */
    private ArrayList<String> instrumentKeys;
    private ArrayList<String> subjectKeys;
    private ArrayList<String> currencyKeys;
    private ArrayList<String> countryKeys;

    /**
     * Goes through getCommonApplication, which calls the superclass version; if that helper called
     * this override instead, the two would recurse forever.
     */
    @Override
    public BaseApplication getAppInstance() {
        return getCommonApplication();
    }

    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.news_search  );
        initActionBar();

        // Preferences are keyed by the account email, so each account keeps its own saved search.
        final UserAccount userAccount = getCommonApplication().getConnectionChecker().getConnectionSettings();
        preferences = new PreferencesStore( this,
                userAccount.getEmailValue() );

        layout = ( SungardNewsSearchLayout )
                findViewById( R.id.news_search_layout );

        final HoloButton toggleButton = layout.getToggleButton();
        toggleButton.setVisibility( View.VISIBLE );

        // The toggle's text encodes the current state (see toggleSliderSection), so it must be set
        // here before any click arrives.
        if ( preferences.isNewsSearchRequestShown() ) {
            this.showSliderSection();
        } else {
            this.hideSliderSection();
        }

        toggleButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {
                toggleSliderSection();
            }
        } );

        layout.getSearchButton().setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {
                startSearch();
            }
        } );

        final EditText editText = layout.getSearchEditText();
        editText.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( final TextView v, final int actionId,
                                           final KeyEvent event ) {
                if ( actionId == EditorInfo.IME_ACTION_SEARCH ) {
                    startSearch();
                }
                // Returning false lets the editor go on with its default handling after
                // startSearch has run.
                return false;
            }
        } );

        editText.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( final CharSequence charSequence,
                                           final int startIndex, final int count,
                                           final int after ) {
            }

            @Override
            public void onTextChanged( final CharSequence charSequence,
                                       final int startIndex,
                                       final int beforeCount, final int afterCount ) {
            }

            @Override
            public void afterTextChanged( final Editable editable ) {
                // Because of this upper-casing, the summary, the saved keyword and the returned
                // query all use the upper-cased form.
                keyword = editable.toString().toUpperCase( Locale.getDefault() );
                updateSummary();
            }
        } );

        final SwitchView operatorSwitch = layout.getOperatorSwitch();
        operatorSwitch
                .setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged( final CompoundButton buttonView,
                                                  final boolean isChecked ) {
                        updateSummary();
                    }
                } );

        layout.setRowsClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {
                openNewsAdvancedActivity( v );
            }
        } );

        // The listeners are already attached, so restoring values here can fire them and refresh
        // the summary; the explicit call at the end covers the cases where no listener fired.
        operatorSwitch.setChecked( preferences.isNewsSearchChecked() );
        keyword = preferences.getKeywordNewsSearch();
        editText.setText( keyword );
        this.setCountryList( preferences.getCountryNewsSearch() );
        this.setCurrencyList( preferences.getCurrencyNewsSearch() );
        this.setSubjectList( preferences.getSubjectNewsSearch() );
        this.setInstrumentList( preferences.getSymbolNewsSearch() );
        updateSummary();
    }

    /**
     * Titles the screen and makes the home button go up through goUp.
     */
    private void initActionBar() {
        setUpNavigation( 14, getString( R.string.news_search_title ) );
    }

    /**
     * Both the back key and the up button go through confirmBack, so neither discards changed
     * picks without asking.
     */
    @Override
    public void onBackPressed() {
        confirmBack();
    }

    @Override
    public void goUp( final View v ) {
        confirmBack();
    }

    /**
     * True when the operator, the keyword or any list differs from what was last saved. The
     * operator is checked first, and the rest is compared only if it matches.
     */
    private boolean hasUnsavedChanges() {
        boolean
                hasChanges = preferences.isNewsSearchChecked() != isAndChecked();

        if ( !hasChanges ) {
            // Blank keywords on either side are turned into "", so null and whitespace-only values
            // count as equal.
            String
                    oldKeyword = preferences.getKeywordNewsSearch();
            if ( StringUtils.isBlank( oldKeyword ) ) {
                oldKeyword = "";
            }

            String
                    newKeyword = keyword;
            if ( StringUtils.isBlank( newKeyword ) ) {
                newKeyword = "";
            }

            // Lists are compared in order, so the same picks in a different order count as a
            // change.
            hasChanges = StringUtils.compareIgnoreCaseTrimmed( oldKeyword, newKeyword, true ) != 0
                    || !listsEqual( preferences.getCountryNewsSearch(), countryKeys )
                    || !listsEqual( preferences.getCurrencyNewsSearch(), currencyKeys )
                    || !listsEqual( preferences.getSubjectNewsSearch(), subjectKeys )
                    || !listsEqual( preferences.getSymbolNewsSearch(), instrumentKeys );
        }

        return hasChanges;
    }

    /**
     * With changes, the dialog's positive button saves and returns the search and the negative one
     * closes without saving; without changes the screen just closes.
     */
    private void confirmBack() {
        if ( this.hasUnsavedChanges() ) {
            final String message = this.getString( R.string.unsaved_changes_message );

            final CustomDialog dialog = new CustomDialog( this );
            dialog.setIconRes( android.R.drawable.ic_dialog_alert );
            dialog.setTitle( R.string.confirm_title );
            dialog.setMessage( message );
            dialog.setButtonFromResource( DialogInterface.BUTTON_POSITIVE,
                                          R.string.dialog_search,
                                          new DialogInterface.OnClickListener() {
                                              @Override
                                              public void onClick( final DialogInterface dialogInterface,
                                                                   final int which ) {
                                                  SungardNewsSearchActivity.this.startSearch();
                                              }
                                          } );
            dialog.setButtonFromResource( DialogInterface.BUTTON_NEGATIVE,
                    R.string.dialog_discard,
                                          new DialogInterface.OnClickListener() {
                                              @Override
                                              public void onClick( final DialogInterface dialogInterface,
                                                                   final int which ) {
                                                  SungardNewsSearchActivity.this.finish();
                                              }
                                          } );
            dialog.show();
        } else {
            finish();
        }
    }

    /**
     * The toggle shows the hide label while the slider is hidden and the show label while it is
     * shown, so finding the hide label means the slider must now be shown.
     */
    private void toggleSliderSection() {
        if ( layout.getToggleButton().getText()
                .equals( this.getHideLabel() ) ) {
            this.showSliderSection();
        } else {
            this.hideSliderSection();
        }
    }

    private String getShowLabel() {
        return this.getString( R.string.show_label );
    }

    private String getHideLabel() {
        return this.getString( R.string.hide_label );
    }

    /**
     * The state is also persisted, so the next visit opens the same way.
     */
    private void showSliderSection() {
        layout.getToggleButton().setText( this.getShowLabel() );
        layout.showSlider();
        preferences.setNewsSearchRequestShown( true );
    }

    private void hideSliderSection() {
        layout.getToggleButton().setText( this.getHideLabel() );
        layout.hideSlider();
        preferences.setNewsSearchRequestShown( false );
    }

    /**
     * Joins the key part (before the first pipe) of each entry with commas, e.g.
     * ["AAPL|Apple","MSFT|Microsoft"] gives "AAPL,MSFT"; null or empty gives "".
     */
    private static String joinKeys( final ArrayList<String> keyList ) {
        String
                joined = "";
        if ( keyList != null && !keyList.isEmpty() ) {
            joined = keyList.get( 0 ).split( "\\|" )[ 0 ];

            for ( int i = 1; i < keyList.size(); i++ ) {
                joined += "," + keyList.get( i ).split( "\\|" )[ 0 ];
            }
        }

        return joined;
    }

    public AbstractCommonApplication getCommonApplication() {
        return ( AbstractCommonApplication ) super.getAppInstance();
    }

    /**
     * Each row id maps to a picker and a request code that onActivityResult uses to route the
     * result: symbols 234, subjects 456, countries 345, currencies 567. The current picks go along
     * as extras.
     */
    private void openNewsAdvancedActivity( final View v ) {
        final AbstractCommonApplication app = this.getCommonApplication();
        if ( v.getId() == R.id.symbol_row ) {
            final Intent instrumentIntent = new Intent( this,
                    InstrumentSearchActivityForNews.class );
            // Instruments are sent only when some are picked, while the tree pickers receive their
            // key list even when it is null.
            if ( instrumentKeys != null && instrumentKeys.size() != 0 ) {
                instrumentIntent.putStringArrayListExtra( "instrumentList",
                                                          instrumentKeys );
            }
            this.startActivityForResult( instrumentIntent, 234 );
        } else if ( v.getId() == R.id.subject_row ) {
            final Intent subjectIntent = new Intent( this,
                    AdvancedSearchComponentActivity.class );
            subjectIntent.putExtra( "multipleSearch", true );
            String actionBarTitle = this.getString( R.string.subjects_title );
            subjectIntent.putExtra( "actionBarTitle", actionBarTitle );
            // The subject and currency trees are sorted by name before they are sent; the region
            // tree is sent as the application returns it.
            FieldTreeTypeDTO alertTree = app.getSectorTree();
            sortTreeByName( alertTree );
            subjectIntent.putExtra( "treeStructure", alertTree );

            subjectIntent.putStringArrayListExtra( "keys", subjectKeys );
            this.startActivityForResult( subjectIntent, 456 );
        } else if ( v.getId() == R.id.country_row ) {
            final Intent countryIntent = new Intent( this,
                    AdvancedSearchComponentActivity.class );
            countryIntent.putStringArrayListExtra( "keys", countryKeys );
            countryIntent.putExtra( "actionBarTitle", this.getString( R.string.countries_title ) );
            countryIntent.putExtra( "multipleSearch", true );
            countryIntent.putExtra( "treeStructure", app.getRegionTree() );
            this.startActivityForResult( countryIntent, 345 );
        } else if ( v.getId() == R.id.currency_row ) {
            final Intent newsIntent = new Intent( this,
                    AdvancedSearchComponentActivity.class );
            newsIntent.putExtra( "multipleSearch", true );
            final String actionBarTitle = this.getString( R.string.currencies_title );
            newsIntent.putExtra( "actionBarTitle", actionBarTitle );
            FieldTreeTypeDTO newsTree = app.getMarketTree();
            sortTreeByName( newsTree );
            newsIntent.putExtra( "treeStructure", newsTree );
            newsIntent.putStringArrayListExtra( "keys", currencyKeys );
            this.startActivityForResult( newsIntent, 567 );
        }
    }

    /**
     * Sorts the list returned by getChildren by name, ignoring case; only the direct children are
     * ordered, not deeper levels.
     */
    private void sortTreeByName( FieldTreeTypeDTO parentTree ) {
        Collections.sort( parentTree.getChildren(),
                          new Comparator<FieldTreeTypeDTO>() {
                              @Override
                              public int compare( final FieldTreeTypeDTO object1,
                                                  final FieldTreeTypeDTO object2 ) {
                                  return compareByName( object1, object2 );
                              }

                              public int compareByName( final FieldTreeTypeDTO object1,
                                                  final FieldTreeTypeDTO object2 ) {
                                  return object1.getName()
                                          .compareToIgnoreCase( object2.getName() );
                              }
                          } );
    }

    @Override
    public void onActivityResult( final int requestCode, final int resultCode,
                                  final Intent data ) {
        // A null intent leaves every pick unchanged and skips both the summary refresh and the
        // superclass call.
        if ( data != null ) {
            // The instrument picker returns its list under "instrumentList" and the tree pickers
            // under "searchStringList"; for a code other than these four the list is read but
            // stored nowhere.
            if ( requestCode == 234 ) {
                this.setInstrumentList(
                        data.getStringArrayListExtra( "instrumentList" ) );
            } else {
                final ArrayList<String>
                        resultList = data
                        .getStringArrayListExtra( "searchStringList" );

                if ( requestCode == 345 ) {
                    this.setCountryList( resultList );
                } else if ( requestCode == 456 ) {
                    this.setSubjectList( resultList );
                } else if ( requestCode == 567 ) {
                    this.setCurrencyList( resultList );
                }
            }

            this.updateSummary();
            super.onActivityResult( requestCode, resultCode, data );
        }
    }

    /**
     * Keeps the list object as given, or null when it is empty, and writes either its labels or
     * the "All symbols" placeholder into the row's value text.
     */
    private void setInstrumentList( final ArrayList<String> instrumentList ) {
        final RelativeLayout
                instrumentRow = layout.getSymbolRow();
        final TextView
                instrumentText = ( TextView )
                instrumentRow.findViewById( R.id.row_value );
        if ( instrumentList != null && instrumentList.size() != 0 ) {
            instrumentKeys = instrumentList;
            setRowText( instrumentText, instrumentKeys );
        } else {
            instrumentKeys = null;
            instrumentText.setText( "All symbols" );
        }
    }

    /**
     * Works like setInstrumentList for countries; the empty branch also refreshes the summary.
     */
    private void setCountryList( final ArrayList<String> countryList ) {
        final RelativeLayout
                row = layout.getCountryRow();
        final TextView
                text = ( TextView )
                row.findViewById( R.id.row_value );
        if (countryList != null && countryList.size() != 0) {
            countryKeys = countryList;
            setRowText( text, countryKeys );
        } else {
            countryKeys = null;
            text.setText( "All countries" );
            this.updateSummary();
        }
    }

    private void setSubjectList( final ArrayList<String> subjectList ) {
        final RelativeLayout
                row = layout.getSubjectRow();
        final TextView
                text = ( TextView )
                row.findViewById( R.id.row_value );
        if (subjectList != null && subjectList.size() != 0) {
            subjectKeys = subjectList;
            setRowText( text, subjectKeys );
        } else {
            subjectKeys = null;
            text.setText( "All subjects" );
            this.updateSummary();
        }
    }

    private void setCurrencyList( final ArrayList<String> currencyList ) {
        final RelativeLayout
                row = layout.getCurrencyRow();
        final TextView
                text = ( TextView )
                row.findViewById( R.id.row_value );
        if (currencyList != null && currencyList.size() != 0) {
            currencyKeys = currencyList;
            setRowText( text, currencyKeys );
        } else {
            currencyKeys = null;
            text.setText( "All currencies" );
            this.updateSummary();
        }
    }

    /**
     * Writes the labels (the part after the first pipe) separated by ", ", e.g.
     * ["EUR|Euro","USD|Dollar"] gives "Euro, Dollar". The caller must pass a non-empty list whose
     * entries each contain a pipe, or the indexing throws.
     */
    private void setRowText( final TextView textView, final ArrayList<String> list) {
        textView.setText( list.get( 0 ).split( "\\|" )[ 1 ] );

        for ( int i = 1; i < list.size(); i++ ) {
            final String[] tree = list.get( i ).split( "\\|" );
            textView.setText( textView.getText() + ", " + tree[ 1 ] );
        }
    }

    /**
     * Checked means AND, which matches the switch's on text set in the layout.
     */
    private boolean isAndChecked() {
        return layout.getOperatorSwitch().isChecked();
    }

    /**
     * Saves the state first, so a later visit restores it and hasUnsavedChanges finds no
     * difference. It then returns the bundle with result code 22 and closes.
     */
    private void startSearch() {
        final boolean
                isAnd = isAndChecked();

        preferences.setNewsSearchChecked( isAnd );
        preferences.setKeywordNewsSearch( keyword );
        preferences.setCurrencyNewsSearch( currencyKeys );
        preferences.setSubjectNewsSearch( subjectKeys );
        preferences.setCountryNewsSearch( countryKeys );
        preferences.setSymbolNewsSearch( instrumentKeys );

        final Intent intent = new Intent();
        intent.setAction( Intent.ACTION_SEARCH );
        final Bundle bundle = buildSearchBundle( isAnd, keyword, instrumentKeys, subjectKeys, currencyKeys, countryKeys );

        intent.putExtras( bundle );
        this.setResult( 22, intent );
        this.finish();
    }

    /**
     * Needs no activity state. The keyword and the operator are always written; each list is
     * written only when its joined keys are non-blank, and countries go under "region".
     */
    public static Bundle buildSearchBundle(boolean isAnd, String keyword, ArrayList<String> instrumentKeys, ArrayList<String> subjectKeys, ArrayList<String> currencyKeys, ArrayList<String> countryKeys) {
        final String
                instruments = joinKeys( instrumentKeys );
        final String
                subjects = joinKeys( subjectKeys );
        final String
                currencies = joinKeys( currencyKeys );
        final String
                countries = joinKeys( countryKeys );

        final Bundle
                bundle = new Bundle();
        bundle.putString( "com.veldefen.query", keyword );
        bundle.putBoolean( "is_and", isAnd );
        if ( !StringUtils.isBlank( instruments ) ) {
            bundle.putString( "instrument",
                    instruments );
            }
        if ( !StringUtils.isBlank( subjects ) ) {
            bundle.putString( "subject",
                    subjects );
            }
        if ( !StringUtils.isBlank( currencies ) ) {
            bundle.putString( "currency",
                    currencies );
            }
        if ( !StringUtils.isBlank( countries ) ) {
            bundle.putString( "region",
                    countries );
        }
        return bundle;
    }

    /**
     * Builds the readable query shown in the advanced row: the keyword, then symbols, subjects,
     * currencies and countries, with each non-empty part joined by the operator. E.g. keyword
     * "OIL", subjects Energy and Mining, country France and OR give "OIL OR (Energy OR Mining) OR
     * France".
     */
    private void updateSummary() {
        String operator = ( this.layout.getOperatorSwitch().isChecked() ) ? "AND" : "OR";
        StringBuilder sb = new StringBuilder();

        if ( !StringUtils.isBlank( keyword ) ) {
            sb.append( keyword );
        }

        StringBuilder instrumentPart = this.buildQueryPart( instrumentKeys, operator );
        if ( instrumentPart.length() != 0 ) {
            if ( sb.length() != 0 ) {
                // The operator goes only between parts, never before the first one.
                sb.append( ' ' + operator + ' ' );
            }

            sb.append( instrumentPart );
        }
        StringBuilder subjectPart = this.buildQueryPart( subjectKeys, operator );
        if ( subjectPart.length() != 0 ) {
            if ( sb.length() != 0 ) {
                sb.append( ' ' + operator + ' ' );
            }

            sb.append( subjectPart );
        }
        StringBuilder currencyPart = this.buildQueryPart( currencyKeys, operator );
        if ( currencyPart.length() != 0 ) {
            if ( sb.length() != 0 ) {
                sb.append( ' ' + operator + ' ' );
            }

            sb.append( currencyPart );
        }

        StringBuilder countryPart = this.buildQueryPart( countryKeys, operator );
        if ( countryPart.length() != 0 ) {
            if ( sb.length() != 0 ) {
                sb.append( ' ' + operator + ' ' );
            }

            sb.append( countryPart );
        }
        this.layout.setSliderText( sb.toString() );
    }

    /**
     * One entry gives its bare label, and several give their labels joined by the operator inside
     * parentheses. For A and B with AND, the loop builds "(A AND B AND", the delete cuts from the
     * last space to drop " AND", and the closing bracket gives "(A AND B)". Null or empty returns
     * an empty builder.
     */
    private StringBuilder buildQueryPart( ArrayList<String> subList, String operator ) {
        StringBuilder sb = new StringBuilder();
        if ( subList != null && subList.size() >= 1 ) {
            if ( subList.size() == 1 ) {
                sb.append( subList.get( 0 ).split( "\\|" )[ 1 ] );
            } else {
                sb.append( '(' );

                for ( int i = 0; i < subList.size(); i++ ) {
                    String[] instrument = subList.get( i ).split( "\\|" );
                    if ( i == 0 ) {
                        sb.append( instrument[ 1 ] );
                    } else {
                        sb.append( ' ' + instrument[ 1 ] );
                    }

                    sb.append( ' ' + operator );
                }

                sb.delete( sb.lastIndexOf( " " ), sb.length() );
                sb.append( ')' );
            }
        }

        return sb;
    }

    /**
     * Null counts as empty, so a saved null matches a cleared pick. Otherwise the sizes must be
     * equal and each pair, position by position, must compare as 0 through
     * compareIgnoreCaseTrimmed.
     */
    private static boolean listsEqual( List<String> list1, List<String> list2 ) {
        if ( list1 == null ) {
            list1 = Collections.emptyList();
        }

        if ( list2 == null ) {
            list2 = Collections.emptyList();
        }

        boolean
                result = list1.size() == list2.size();
        if ( result ) {
            for ( int i = 0; i < list1.size(); i++ ) {
                if ( StringUtils.compareIgnoreCaseTrimmed( list1.get( i ), list2.get( i ), true ) != 0 ) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }
}
