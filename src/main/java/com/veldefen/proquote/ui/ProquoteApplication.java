/*
 * Supplies the app-specific answers for the shared application base class by overriding its hooks.
 * The base class can then find the splash, login and news search screens, build a login processor,
 * and read its configuration and suggestion authorities. Most hooks return fixed strings, string
 * resources or activity classes. Several return null or constants. The only method with real logic
 * turns separator-delimited text into monospaced HTML paragraphs.
 */
package com.veldefen.proquote.ui;

import android.graphics.drawable.Drawable;

import com.veldefen.proquote.login.ProquoteLoginActivity;
import com.veldefen.proquote.ui.splash.ProquoteSplashScreenActivity;
import com.veldefen.ui.news.NewsSearchActivity;
import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.quotelist.QuoteListActivity;
import com.veldefen.ui.views.editableTabs.TabItem;
import com.proquote.R;

import java.util.regex.Pattern;

import unnamed.AppConfig;
import unnamed.AppFieldHost;
import unnamed.AppIdentity;
import unnamed.LoginCredentials;
import unnamed.DataRequest;
import unnamed.DrawableState;
import unnamed.LoginProcessor;
import unnamed.UserConfigStore;

public class ProquoteApplication extends AbstractCommonApplication {

    @Override
    public final String getServerUrl() {
        return BaseApplication.appVersion;
    }

    @Override
    public AppIdentity getSettingsStore() {
        // A new identity object is built on every call, and its first value comes from
        // getClientId, so changing the client id changes this identity too.
        return new AppIdentity(getClientId(), "Proquote", "android", "androidProquote", "YOUR_GCM_SENDER_ID");
    }

    @Override
    public String getAppId() {
        return getString(R.string.alt_name);
    }

    @Override
    public final Class<?> getDefaultActivityClass() {
        return ProquoteSplashScreenActivity.class;
    }

    @Override
    public LoginProcessor createLoginProcessor(UserConfigStore userConfigStore, AppConfig appConfig, AppFieldHost fieldHost, String url, String login, String password, LoginCredentials callback) {
        // Each call builds a new DataRequest and passes every argument through unchanged.
        return new DataRequest(userConfigStore, appConfig, fieldHost, url, login, password, callback);
    }

    @Override
    public String getNewsSuggestionsAuthority() {
        return getResources().getString(R.string.newsSuggestionsAuthority);
    }

    @Override
    public String getSuggestionAuthority() {
        return getResources().getString(R.string.calendarSuggestionsAuthority);
    }

    @Override
    public Class<?> getLoginActivityClass() {
        return ProquoteLoginActivity.class;
    }

    @Override
    public String getServerHost() {
        return getString(R.string.contact_title);
    }

    @Override
    public TabItem createTabItem(final String name, final String code, final String url, final int drawable, final int[] indexes, boolean isEditable, boolean visible) {
        // Every tab created here opens QuoteListActivity, whatever name, code or url it is given.
        return new TabItem(name, url, code, drawable, indexes, QuoteListActivity.class, isEditable);
    }

    /**
     * Splits text on the single character with code 29. Each part becomes a monospaced HTML
     * paragraph. For example, "A B", separator, "C" gives two paragraphs, "A&nbsp;B" and "C".
     */
    @Override
    public String lookupString(final String text) {
        // The byte array becomes a one-character string, and the pattern compiled from it matches
        // that character literally.
        String pattern = new String(new byte[]{29});
        String replacePattern = " ";
        Pattern p = Pattern.compile(pattern, Pattern.UNICODE_CASE);
        String[] paras = p.split(text);
        StringBuilder sb = new StringBuilder();
        // With no separator, the split yields one part and the text is returned unchanged, without
        // any HTML; an empty string comes back as it is. Text made only of separators splits into
        // zero parts, because split drops trailing empty parts, so the result is an empty string.
        if (paras.length == 1) {
            return text;
        }
        for (int ii = 0; ii < paras.length; ii++) {
            // Only the part's own text is rewritten, so the spaces inside the tags appended below
            // are kept. A backspace character in the part becomes a </br> tag.
            paras[ii] = paras[ii].replaceAll(replacePattern, "&nbsp;");
            paras[ii] = paras[ii].replaceAll("\b", "</br>");
            // The constant is concatenated as a double, so the style reads font-size:11.0.
            sb.append("<p style=\"font-family:Courier; font-size:" + 11.0 + "\">");
            sb.append("<pre>");
            sb.append(paras[ii]);
            sb.append("</pre>");
            sb.append("</p>");
        }

        return sb.toString();
    }

    @Override
    public Drawable getDefaultIcon() {
        // This hook and getNavigationItems, getMenuItems and getDrawableState all return null, so
        // the base class receives no icon or item set from them.
        return null;
    }

    @Override
    public final DrawableState getNavigationItems() {
        return null;
    }

    @Override
    public String getClientId() {
        return "AndroidProquote1.0";
    }

    @Override
    public String getCountry() {
        return "com.proquote";
    }

    @Override
    public String getConfigUrl() {
        return getString(R.string.configUrl);
    }

    @Override
    public boolean isQuoteListEnabled() {
        return true;
    }

    @Override
    public String getTitle() {
        return "sungard";
    }

    @Override
    public String getQuoteListsFileName() {
        return "QUOTELISTS2.txt";
    }

    @Override
    public final boolean hasFeature() {
        return true;
    }

    @Override
    public String getVersionSuffix() {
        return "support@vendor.example";
    }

    @Override
    public DrawableState getMenuItems() {
        return null;
    }

    @Override
    public DrawableState getDrawableState() {
        return null;
    }

    @Override
    public Class<?> getNewsSearchActivityClass() {
        return NewsSearchActivity.class;
    }

    @Override
    public boolean isTestMode() {
        return false;
    }

    @Override
    public String getSubtitle() {
        // Returns the quote list file name, so renaming that file also changes the subtitle.
        return getQuoteListsFileName();
    }
}
