/*
 * Builds relative query-string URLs for account endpoints such as registration, login, password
 * change and reset, disclaimers and trading accounts. It then fetches their JSON through
 * BaseRequest.fetchJson. The constructor prefixes every endpoint path once and stores the form
 * values. buildUrl picks a builder per LoginTypes value, and requestJson chains buildUrl with
 * requestJsonFromUrl, returning null when no URL is built or the fetch fails. Most values go
 * through the one-argument URLEncoder.encode, while the trading-accounts id is encoded explicitly
 * as UTF-8.
 */
package unnamed;

import com.veldefen.core.login.LoginTypes;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * disclaimerId, lastUpdate and userId are not set by the constructor, so they must be assigned
 * directly before the disclaimer, confirmation, register-login or trading-account URLs are built.
 */
@Deprecated
public class LoginRequest extends BaseRequest {

    /**
     * Bare endpoint file names; the constructor overwrites each with the prefixed form.
     */
    private String registerPath = "RegisterNew.aspx";
    private String resetPasswordPath = "ResetPassword.aspx";
    private String loginPath = "login.aspx";
    private String registerLoginPath = "RegisterLogin.aspx";
    private String isoCountriesPath = "isocountries.aspx";
    private String resendConfEmailPath = "ResendConfEmail.aspx";
    private String requestDisclaimerPath = "RequestDisclaimer.aspx";
    private String acceptDisclaimerPath = "AcceptDisclaimer.aspx";
    private String getTradingAccountsPath = "GetTradingAccounts.aspx";
    private String deleteTradingAccountPath = "DeleteTradingAccount.aspx";
    private String addTradingAccountPath = "AddTradingAccount.aspx";
    private String editTradingAccountPath = "EditTradingAccount.aspx";
    private String getTradingAccountTypesPath = "GetTradingAccountTypes.aspx";

    /**
     * Package-visible form values read by the builders; the one-argument URLEncoder.encode fails
     * on null, so any field encoded without a null check must be set first.
     */
    String firstName;
    String lastName;
    String company;
    String country;
    String isoCode;
    String email;
    String phone;
    String password;
    String oldPassword;
    String group;

    String disclaimerId;
    String lastUpdate;
    String userId;

    public LoginRequest(String pathExtension,
                        String firstName,
                        String lastName,
                        String company,
                        String country,
                        String isoCode,
                        String email,
                        String phone,
                        String password,
                        String oldPassword,
                        String group) {
        // Prefixing runs once, here only; for example, pathExtension "api/" turns loginPath into
        // "api/login.aspx".
        prefixPaths(pathExtension);
        this.firstName = firstName;
        this.lastName = lastName;
        this.company = company;
        this.country = country;
        this.isoCode = isoCode;
        this.email = email;
        this.phone = phone;
        this.password = password;
        this.oldPassword = oldPassword;
        this.group = group;
    }

    private void prefixPaths(String pathExtension) {
        registerPath = pathExtension + registerPath;
        resetPasswordPath = pathExtension + resetPasswordPath;
        loginPath = pathExtension + loginPath;
        registerLoginPath = pathExtension + registerLoginPath;
        isoCountriesPath = pathExtension + isoCountriesPath;
        resendConfEmailPath = pathExtension + resendConfEmailPath;
        requestDisclaimerPath = pathExtension + requestDisclaimerPath;
        acceptDisclaimerPath = pathExtension + acceptDisclaimerPath;
        getTradingAccountsPath = pathExtension + getTradingAccountsPath;
        deleteTradingAccountPath = pathExtension + deleteTradingAccountPath;
        addTradingAccountPath = pathExtension + addTradingAccountPath;
        editTradingAccountPath = pathExtension + editTradingAccountPath;
        getTradingAccountTypesPath = pathExtension + getTradingAccountTypesPath;
    }

    /**
     * Types without a case here yield the empty string, not null, so requestJson still passes that
     * empty URL on to requestJsonFromUrl instead of returning null.
     */
    public String buildUrl(LoginTypes type) {
        String url = "";
        switch (type) {
            case REGISTER:
                url = registerUrl();
                break;
            case CHANGE_ACCOUNT_INFO:
                url = changeAccountInfoUrl();
                break;
            case CHANGE_PASSWORD:
                url = changePasswordUrl();
                break;
            case FORGOT_PASSWORD:
                url = forgotPasswordUrl();
                break;
            case LOGIN:
                url = loginUrl();
                break;
            case REGISTER_LOGIN:
                url = registerLoginUrl();
                break;
            case ISO_COUNTRIES:
                url = isoCountriesUrl();
                break;
            case RESEND_CONF_EMAIL:
                url = resendConfEmailUrl();
                break;
            case REQUEST_DISCLAIMER:
                url = requestDisclaimerUrl();
                break;
            case ACCEPT_DISCLAIMER:
                url = acceptDisclaimerUrl();
                break;
            case GET_TRADING_ACCOUNTS:
                url = tradingAccountsUrl();
                break;
            case GET_TRADING_ACCOUNT_TYPES:
                url = tradingAccountTypesUrl();
                break;
            default:
                break;
        }
        return url;
    }

    /**
     * disclaimer_id is always sent and must be non-null; user_id is appended only when userId is
     * set.
     */
    private String acceptDisclaimerUrl() {
        StringBuilder url = new StringBuilder();

        url.append(this.acceptDisclaimerPath);
        url.append("?");
        url.append("disclaimer_id=");
        url.append(URLEncoder.encode(disclaimerId));
        if (userId != null) {
            url.append("&");
            url.append("user_id=");
            url.append(URLEncoder.encode(userId));
        }
        return url.toString();
    }

    /**
     * lastUpdate and the configured app id are required; userId is optional and is sent under the
     * key userId, unlike user_id in the accept URL.
     */
    private String requestDisclaimerUrl() {
        StringBuilder url = new StringBuilder();

        url.append(this.requestDisclaimerPath);
        url.append("?");
        url.append("lastUpdate=");
        url.append(URLEncoder.encode(lastUpdate));
        url.append("&");
        url.append("appId=");
        url.append(URLEncoder.encode(AppContext.getInstance().getServerConfig().getAppId()));
        if (userId != null) {
            url.append("&");
            url.append("userId=");
            url.append(URLEncoder.encode(userId));
        }

        return url.toString();
    }

    private String resendConfEmailUrl() {
        // Needs userId set; the app id is read from the server config each time the URL is built.
        return this.resendConfEmailPath + "?id=" + URLEncoder.encode(userId) + "&mobile=true" + "&appId=" + URLEncoder.encode(AppContext.getInstance().getServerConfig().getAppId());
    }

    private String isoCountriesUrl() {
        return this.isoCountriesPath;
    }

    private String registerUrl() {
        // group goes through String.valueOf, so a null group is sent as the text "null". The app
        // id is appended without encoding, and mobile is always "true".
        return this.registerPath + "?fName=" + URLEncoder.encode(firstName) +
                "&lName=" + URLEncoder.encode(lastName) + "&company=" + URLEncoder.encode(company) +
                "&country=" + URLEncoder.encode(country) + "&isocode=" + URLEncoder.encode(isoCode) +
                "&phone=" + URLEncoder.encode(phone) + "&email=" + URLEncoder.encode(email) +
                "&passw=" + URLEncoder.encode(password) + "&group=" + URLEncoder.encode(String.valueOf(group)) +
                "&mobile=" + true + "&appid=" + AppContext.getInstance().getServerConfig().getAppId();
    }

    /**
     * Uses the same reset path as forgotPasswordUrl and differs by also sending the new and old
     * passwords; group is appended only when present.
     */
    private String changePasswordUrl() {
        StringBuilder url = new StringBuilder();
        url.append(this.resetPasswordPath);
        url.append("?");
        url.append("email=");
        url.append(URLEncoder.encode(email));
        url.append("&");
        url.append("passw=");
        url.append(URLEncoder.encode(password));
        url.append("&");
        url.append("oldpassw=");
        url.append(URLEncoder.encode(oldPassword));
        if (group != null) {
            url.append("&");
            url.append("group=");
            url.append(URLEncoder.encode(group));
        }
        return url.toString();
    }

    /**
     * Targets the register endpoint with the same fields as registerUrl, but adds type=update to
     * mark it as an edit.
     */
    private String changeAccountInfoUrl() {
        StringBuilder url = new StringBuilder();
        url.append(this.registerPath);
        url.append("?");
        url.append("fName=");
        url.append(URLEncoder.encode(firstName));
        url.append("&");
        url.append("lName=");
        url.append(URLEncoder.encode(lastName));
        url.append("&");
        url.append("company=");
        url.append(URLEncoder.encode(company));
        url.append("&");
        url.append("country=");
        url.append(URLEncoder.encode(country));
        url.append("&");
        url.append("isocode=");
        url.append(URLEncoder.encode(isoCode));
        url.append("&");
        url.append("phone=");
        url.append(URLEncoder.encode(phone));
        url.append("&");
        url.append("email=");
        url.append(URLEncoder.encode(email));
        url.append("&");
        url.append("passw=");
        url.append(URLEncoder.encode(password));
        url.append("&");
        url.append("type=");
        url.append("update");
        url.append("&");
        url.append("mobile=");
        url.append(true);
        if (group != null) {
            url.append("&");
            url.append("group=");
            url.append(URLEncoder.encode(group));
        }
        return url.toString();
    }

    /**
     * Only email, plus group when set, is sent, unlike the change-password URL on the same path.
     */
    private String forgotPasswordUrl() {
        StringBuilder url = new StringBuilder();
        url.append(this.resetPasswordPath);
        url.append("?");
        url.append("email=");
        url.append(URLEncoder.encode(email));
        if (group != null) {
            url.append("&");
            url.append("group=");
            url.append(URLEncoder.encode(group));
        }
        return url.toString();
    }

    private String loginUrl() {
        StringBuilder url = new StringBuilder();
        url.append(this.loginPath);
        url.append("?");
        url.append("email=");
        url.append(URLEncoder.encode(email));
        url.append("&");
        url.append("passw=");
        url.append(URLEncoder.encode(password));
        if (group != null) {
            url.append("&");
            url.append("group=");
            url.append(URLEncoder.encode(group));
        }
        return url.toString();
    }

    private String registerLoginUrl() {
        return this.registerLoginPath + "?id=" + URLEncoder.encode(userId) + "&appId=" + URLEncoder.encode(AppContext.getInstance().getServerConfig().getAppId());
    }

    private String tradingAccountsUrl() {
        // A null userId yields a null URL, which makes requestJson return null without fetching.
        if (userId == null) {
            return null;
        }
        try {
            // The encoded id sits inside literal braces, for example userId "a b" gives
            // "?id={a+b}".
            return getTradingAccountsPath + "?id={" + URLEncoder.encode(userId, "UTF-8") + "}";
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    private String tradingAccountTypesUrl() {
        // Returns the prefixed path with no query parameters.
        return "" + getTradingAccountTypesPath;
    }

    public JSONObject requestJson(LoginTypes type) {
        String requestUrl = buildUrl(type);
        if (requestUrl == null) {
            return null;
        }
        return requestJsonFromUrl(requestUrl);
    }

    public JSONObject requestJsonFromUrl(String url) {
        if (url == null) {
            return null;
        }
        // On JSONException the assignment never happened, so json is still null; every failure
        // path therefore returns null.
        JSONObject json = null;
        try {
            json = fetchJson(url);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Reads "user_group" from each element in order. For example,
     * [{"user_group":"A"},{"user_group":"B"}] gives ["A","B"], and an element without that key
     * throws JSONException.
     */
    public static CharSequence[] parseUserGroups(JSONArray data) throws JSONException {
        CharSequence[] groups = new CharSequence[data.length()];

        for (int loop = 0; loop<data.length(); loop++) {
            groups[loop] = data.getJSONObject(loop).getString("user_group");
        }
        return groups;
    }
}
