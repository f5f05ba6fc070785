/*
 * Counts app usage per day, per user and per (statistic ID, data) pair, and uploads finished days
 * to a server. trackActivity turns the kind of object passed in into a numeric statistic ID and
 * optional data, and recordStatistic files it under today's yyyyMMdd key and the current user.
 * update sends every day before today through removeSentDates, drops the days the server accepted,
 * then stores the whole object as a Base64 string in shared preferences, which loadInstance reads
 * back. dateMap is the only state, and Java serialization carries it across restarts.
 */
package com.veldefen.datastorage.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

import com.veldefen.ui.AppAbout;
import com.veldefen.ui.AppPreferences;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.alert.AlertActivity;
import com.veldefen.ui.alert.AlertManagerActivity;
import com.veldefen.ui.fullquote.FullQuoteActivity;
import com.veldefen.ui.login.RegistrationActivity;
import com.veldefen.ui.news.EditNewsProviderActivity;
import com.veldefen.ui.news.NewsListActivity;
import com.veldefen.ui.notifications.AlertsListActivity;
import com.veldefen.ui.quotelist.EditQuotesActivity;
import com.veldefen.ui.share.FacebookActivity;
import com.veldefen.ui.share.TwitterActivity;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import unnamed.AlertDetailFragment;
import unnamed.AppContext;
import unnamed.AppNavigator;
import unnamed.AppUtils;
import unnamed.StringUtils;
import unnamed.UserAccount;
import unnamed.UserConfigStore;

public class Statistics implements Serializable {
    private static final long serialVersionUID = 3223837734460627957L;
    
    private final String STATISTICS_PAGE = "AppStatistics.aspx";
    /**
     * Key is a yyyyMMdd day string, value holds one UserStatistics per user seen that day; as a
     * Hashtable it accepts no null keys or values.
     */
    private Hashtable<String, List<UserStatistics>> dateMap;
    
    public Statistics() {
        dateMap = new Hashtable<String, List<UserStatistics>>();
    }
    
    /**
     * Records nothing when there is no config or the server config has stats turned off. The
     * instanceof checks run in order and the first matching branch wins, so an object that matches
     * several types is counted under the earliest one.
     */
    public void trackActivity(Object activity) {
        AppContext context = AppContext.getInstance();
        if (context.getConfig() == null || !(context.getServerConfig().isStats()))
            return;

        if (activity instanceof FullQuoteActivity) {
            FullQuoteActivity quoteActivity = (FullQuoteActivity) activity;
            recordStatistic((short) 2, quoteActivity.getQuoteInfo().getSymbol());
        } else if (activity instanceof NewsListActivity) {
            // When the app context reports enabled, the news list counts as 24 whatever its query.
            if (AppContext.getInstance().isEnabled())
                recordStatistic((short) 24, null);
            else {
                NewsListActivity newsList = (NewsListActivity) activity;
                // A non-null query on the list view records 29 with the query text as data;
                // otherwise 3 with no data.
                if (newsList.newsListView != null && newsList.newsListView.getQuery() != null) {
                    recordStatistic((short) 29, newsList.newsListView.getQuery());
                } else
                    recordStatistic((short) 3, null);
            }
        } else if (activity instanceof AppPreferences) {
            AppPreferences prefs = (AppPreferences) activity;
            // Any preference screen other than the chart screen counts as 4; the chart screen is
            // split by whether chart settings exist (7 with their symbol, else 8).
            if (!AppPreferences.chartScreenKey.equals(prefs.screenKey))
                recordStatistic((short) 4, null);
            else {
                if (prefs.currentChartSettings() == null)
                    recordStatistic((short) 8, null);
                else
                    recordStatistic((short) 7,
                            prefs.currentChartSettings().getSymbol());
            }
        } else if (activity instanceof AlertDetailFragment) {
            AlertDetailFragment alertDetail = (AlertDetailFragment) activity;

            // A non-null price selects 26 keyed by symbolKey; otherwise 6 with source as data.
            if (alertDetail.price != null)
                recordStatistic((short) 26,
                        alertDetail.symbolKey);
            else
                recordStatistic((short) 6, alertDetail.source);
        } else if (activity instanceof EditQuotesActivity) {
            recordStatistic((short) 9, null);
        } else if (activity instanceof EditNewsProviderActivity) {
            recordStatistic((short) 10, null);
        } else if (activity instanceof AlertActivity) {
            recordStatistic((short) 11, ((AlertActivity) activity).getAlertData().getSymbol());
        } else if (activity instanceof AlertManagerActivity) {
            AlertManagerActivity alertManager = (AlertManagerActivity) activity;

            if (alertManager.getFilterItem() == null)
                recordStatistic((short) 12, null);
            else
                recordStatistic((short) 13,
                        alertManager.getFilterItem().getSymbol());
        } else if (activity instanceof AlertsListActivity) {
            recordStatistic((short) 14, null);
        } else if (activity instanceof AppAbout) {
            recordStatistic((short) 16, null);
        
        } else if (activity instanceof RegistrationActivity) {
            RegistrationActivity registration = (RegistrationActivity) activity;
            // Any login type other than the two listed falls through to 21; password changes are
            // split by whether the data source holds a temporary password.
            switch (registration.loginType) {
			case CHANGE_ACCOUNT_INFO:
				recordStatistic((short) 23, null);
				break;
			case CHANGE_PASSWORD:
				if (AppContext.getInstance().getDataSource().getTempPassword() != null)
					recordStatistic((short) 25, null);
				else
					recordStatistic((short) 22, null);
				break;
			default:
				recordStatistic((short) 21, null);
				break;
			}
        } else {
        	// Fallback for every other object: an instance of the configured login activity class
        	// counts as 20 and returns at once, so none of the later checks run for it.
        	Class<?> clazz = AppContext.getInstance().getSettings().getLoginActivityClass();        	
        	if (clazz.isAssignableFrom(activity.getClass())) {
        		recordStatistic((short) 20, null);
        		return;
        	} else if (activity instanceof Preference && "PrefsAlertSettings".equalsIgnoreCase(((Preference) activity).getKey())) {
        		// Send statistic_18 for Preference alert settings
                recordStatistic((short) 18, null);
            }
        	// These checks are plain ifs, not part of the else-if above, so an object reaching
        	// them is tested against each in turn after the preference check.
        	if (activity instanceof FacebookActivity) {
        		FacebookActivity facebook = (FacebookActivity) activity;
        		recordStatistic((short) 27, facebook.getSourceLink());
        	}
        	if (activity instanceof TwitterActivity) {
        		TwitterActivity twitter = (TwitterActivity) activity;
        		recordStatistic((short) 28, twitter.getSourceLabel());
        		return;
        	}
        	// Strings starting with "email_" record 15 with the text after the six-character
        	// prefix, e.g. "email_news" records "news"; other strings record nothing.
        	if (activity instanceof String) {
        		String text = (String) activity;

        		if (text.startsWith("email_"))
        			recordStatistic((short) 15, text.substring(6));
        	}
        }    
    }

    /**
     * yyyyMMdd puts year, month and day in fixed-width digits, so the string works both as a map
     * key and as a number where a later day is always larger, which isDateOld relies on.
     */
    private String formatDate(Date now) {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        df.setCalendar((GregorianCalendar) GregorianCalendar.getInstance());
        return df.format(now);
    }

    /**
     * Each call adds exactly one to a single counter: today's list is created on first use, the
     * user's entry is found or created, and the (ID, data) counter inside it is incremented.
     */
    private void recordStatistic(short statisticID, String data) {
        if (data != null)
            BaseApplication.logDebug("\n" + statisticID + " ----|>" + data);
        else
            BaseApplication.logDebug("\n" + statisticID);
        
        String currentDateString = formatDate(new Date());
        List<UserStatistics> userList = dateMap.get(currentDateString);
        if (userList == null) {
            userList = new ArrayList<UserStatistics>();
            dateMap.put(currentDateString, userList);
        }

        UserAccount account = AppContext.getInstance().getDataSource();
        // Signed-in users are keyed by email and everyone else by the device's Android ID, so
        // signed-in and anonymous use on the same device land in separate entries.
        String user = account != null && account.getEmailValue() != null ? account.getEmailValue() : BaseApplication.androidId;
        UserStatistics us = findUserStatistics(userList, user); 

        if (us == null) {
            // The token is the Android ID, and the device model and OS version are captured only
            // when the entry is created.
            us = new UserStatistics(user, BaseApplication.androidId,
            		BaseApplication.deviceModel, BaseApplication.osVersion);
            userList.add(us);
        }

        us.increment(statisticID, data);
    }

    /**
     * Users match case-insensitively, and a null user matches only an entry whose user is null;
     * returns null when nothing matches.
     */
    private UserStatistics findUserStatistics(List<UserStatistics> userList,
            String user) {
        for (UserStatistics u : userList) {
            if ((u.user == null && user == null)
                    || (user != null && user.equalsIgnoreCase(u.user)))
                return u;
        }

        return null;
    }

    /**
     * Returns a separate deserialized instance when a stored string exists and decodes; otherwise
     * returns this, which for loadInstance is a fresh empty object.
     */
    private Statistics loadFromPreferences(Context context) {
        SharedPreferences prefs = UserConfigStore.getPreferences(context);
        String serilizedString = prefs.getString("STATISTICS", null);
        if (serilizedString != null) {
            Statistics s = (Statistics) AppUtils
                    .deserializeFromBase64(serilizedString);
            if (s != null)
                return s;
        }

        return this;
    }

    /**
     * Sends the finished days, then stores what is left. Blocks on network I/O.
     */
    public void update(Context context) {
        // Sending has to come before saving so that days the server accepted are not written back
        // to preferences.
        removeSentDates();
        saveToPreferences(context);
    }

    /**
     * Drops every recorded day, sent or not.
     */
    public void clear() {
        // Only the in-memory map is emptied; the stored copy changes on the next
        // saveToPreferences.
        dateMap.clear();
    }

    public static Statistics loadInstance() {
        return (new Statistics()).loadFromPreferences(AppNavigator.appContext);
    }

    /**
     * With stats turned off nothing is written, so any previously stored string stays as it was.
     * commit writes synchronously, and its result is not checked.
     */
    public void saveToPreferences(Context context) {
        if (!(AppContext.getInstance().getServerConfig().isStats()))
            return;

        SharedPreferences.Editor ed = UserConfigStore.getPreferences(context).edit();
        ed.putString("STATISTICS", StringUtils.serializeToBase64(this));
        ed.commit();
    }

    /**
     * Returns null for a null or unknown day; otherwise a JSON object with the day as its only
     * key, mapped to an array of users, each with token, user, devtype, osver and a stat array of
     * data, statistic_id and count. With org.json, putting a null value removes the key, so
     * entries without data carry no "data" field.
     */
    private String buildJson(String dateString) {
        if (dateString == null)
            return null;

        List<UserStatistics> users = dateMap.get(dateString);

        if (users == null)
            return null;

        JSONObject json = new JSONObject();
        JSONArray userArray = new JSONArray();
        
        try {
            for (UserStatistics us : users) {
                JSONObject userObject = new JSONObject();
                userObject.put("token", us.token);
                userObject.put("user", us.user);
                userObject.put("devtype", us.deviceType);
                userObject.put("osver", us.osVersion);

                JSONArray statArray = new JSONArray();
                for (StatisticProvider sp : us.stat) {
                    JSONObject spObject = new JSONObject();
                    spObject.put("data", sp.data);
                    spObject.put("statistic_id", sp.statisticID);
                    spObject.put("count", sp.count);
                    statArray.put(spObject);
                }

                userObject.put("stat", statArray);

                userArray.put(userObject);
            }

            json.put(dateString, userArray);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return json.toString();
    }

    /**
     * Keys are collected and removed after the loop because changing the Hashtable while its entry
     * iterator is running would make the iterator fail. Today is never sent, and a day whose send
     * fails stays for the next call.
     */
    public void removeSentDates() {
        Iterator<Map.Entry<String, List<UserStatistics>>> it = dateMap.entrySet()
                .iterator();
        List<String> removeKeys = new ArrayList<String>();
        while (it.hasNext()) {
            String k = it.next().getKey();
            if (!(isDateOld(k)))
                continue;

            // One blocking HTTP request per finished day, made one after another.
            if (sendToServer(buildJson(k))) {
                removeKeys.add(k);
            }
        }

        for (String k : removeKeys)
            dateMap.remove(k);
    }

    /**
     * An unparsable key is caught and treated as not old, so it is never sent or removed.
     */
    private boolean isDateOld(String dateString) {
        Date currentDate = new Date();
        String current = formatDate(currentDate);
       
        try {
            return (Long.valueOf(current) > Long.valueOf(dateString));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    private boolean sendToServer(String jsonStatistics) {
        HttpURLConnection conn = null;
        OutputStreamWriter wr = null;
        BufferedReader rd = null;
        try {
            URL url = new URL(getServerUrl());
           conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);
           
            // Only the connect phase is bounded, at 5000 ms.
            conn.setConnectTimeout(5000);

            wr = new OutputStreamWriter(
                    conn.getOutputStream());
            
            wr.write(buildRequestBody(jsonStatistics));
            wr.flush();

            rd = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), "UTF-8"));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = rd.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }

            JSONObject obj = null;
            try {

                JSONTokener tokener = new JSONTokener(sb.toString());
                JSONArray array = new JSONArray(tokener);
                // On a parse error obj stays null, and isSuccessResponse then returns false
                // through its catch.
                obj = array.getJSONObject(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Closed here on the success path; the finally block closes them again, which readers
            // and writers allow.
            wr.close();
            rd.close();

            return isSuccessResponse(obj);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(wr);
            closeQuietly(rd);
            if (conn != null)
                conn.disconnect();
        }

        return false;
    }

    /**
     * Skips null streams and logs close errors instead of throwing, so the cleanup in the finally
     * block keeps going.
     */
    private void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the object has an integer "r" equal to 0; a null object, a missing key or a
     * non-integer value ends in the catch and gives false.
     */
    private boolean isSuccessResponse(JSONObject responseObject) {
        try {
            JSONObject resultObj = responseObject;
            int r = resultObj.getInt("r");

            if (r == 0)
                return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }
    
    private String getServerUrl() {
        // The page name has no leading slash, so the login URL must already end with its path
        // separator.
        return AppContext.getInstance().getServerConfig().getLoginUrl() + this.STATISTICS_PAGE;
    }
    
    
    

    private String buildRequestBody(String json) {
    	// Builds the form body statistic=<encoded JSON>&appId=<encoded id>; the single-argument
    	// URLEncoder.encode uses the platform default charset.
    	return "statistic=" + URLEncoder.encode(json) + "&appId=" + URLEncoder.encode(AppContext.getInstance().getServerConfig().getAppId());
    }
}
