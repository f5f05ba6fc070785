/*
 * Shows news filtered by the user's saved search. onCreate reads the saved keyword, symbol,
 * subject, currency and country choices and, if any is set, packs them into a search bundle.
 * loadNews then either starts unfiltered global news or applies that bundle through
 * restoreViewState, which restarts monitoring only when the query parameters change.
 */
package unnamed;

import android.os.Bundle;

import com.veldefen.sungard.ui.news.SungardNewsSearchActivity;

import java.util.ArrayList;

public class NewsSearchFragment extends BaseNewsFragment {
    private Bundle searchBundle;
    private String instrument;
    private String subject;
    private String currency;
    private String region;
    private boolean isAnd;
    private PreferencesStore searchPrefs;

    @Override
    protected NamedTimestamp buildQuery() {
        return createSearchParams();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        UserAccount session = getBaseApplication().getConnectionChecker().getConnectionSettings();
        searchPrefs = new PreferencesStore(getActivity(), session.getEmailValue());
        String keyword = searchPrefs.getKeywordNewsSearch();
        ArrayList<String> countryList = searchPrefs.getCountryNewsSearch();
        ArrayList<String> currencyList = searchPrefs.getCurrencyNewsSearch();
        ArrayList<String> subjectList = searchPrefs.getSubjectNewsSearch();
        ArrayList<String> instrumentList = searchPrefs.getSymbolNewsSearch();
        boolean anded = searchPrefs.isNewsSearchChecked();
        searchBundle = null;
        // A blank keyword with all four lists empty leaves searchBundle null, which makes loadNews
        // request global news with no parameters.
        if (!StringUtils.isBlank(keyword) || countryList.size() > 0 || currencyList.size() > 0
                || subjectList.size() > 0 || instrumentList.size() > 0) {
            searchBundle = SungardNewsSearchActivity.buildSearchBundle(anded, keyword, instrumentList,
                    subjectList, currencyList, countryList);
        }
    }

    @Override
    protected void loadNews() {
        if (searchBundle == null) {
            NewsMonitor.monitorGlobalNews(listener, null);
        } else {
            restoreViewState(searchBundle);
        }
    }

    @Override
    protected void restoreState(Bundle bundle) {
        super.restoreState(bundle);
        instrument = bundle.getString("instrument");
        subject = bundle.getString("subject");
        currency = bundle.getString("currency");
        region = bundle.getString("region");
        // Missing keys leave the string fields null and isAnd false.
        isAnd = bundle.getBoolean("is_and", false);
    }

    protected QueryParams createSearchParams() {
        return new QueryParams(query, 0L, instrument, region, subject, currency, isAnd);
    }

    /**
     * Snapshots the parameters before and after reading the bundle, so monitoring restarts only on
     * a difference. The bundle is also kept, so a later loadNews applies it again.
     */
    @Override
    public final void restoreViewState(Bundle bundle) {
        QueryParams oldParams = createSearchParams();
        searchBundle = bundle;
        restoreState(bundle);
        QueryParams newParams = createSearchParams();
        // For example, toggling only the and-flag from false to true restarts monitoring even when
        // every text field is unchanged.
        if (oldParams.getAndFlag() != newParams.getAndFlag()
                || StringUtils.compareCaseSensitive(oldParams.getName(), newParams.getName(), true) != 0
                || StringUtils.compareCaseSensitive(oldParams.getCurrency(), newParams.getCurrency(), true) != 0
                || StringUtils.compareCaseSensitive(oldParams.getInstrument(), newParams.getInstrument(), true) != 0
                || StringUtils.compareCaseSensitive(oldParams.getRegion(), newParams.getRegion(), true) != 0
                || StringUtils.compareCaseSensitive(oldParams.getSubject(), newParams.getSubject(), true) != 0) {
            NewsMonitor.monitorGlobalNews(listener, newParams);
        }
    }
}
