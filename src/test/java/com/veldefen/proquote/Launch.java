package com.veldefen.proquote;

import android.app.Activity;

import com.proquote.R;
import com.veldefen.proquote.ui.splash.ProquoteSplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its host would: the real application and launcher activity, each activity
 * the app starts in turn, and the text of the screen it reaches. Run while the stand-in server
 * runs: mvn -B test -Dtest=Launch [-Dlogin=user/group/password] [-Dlog]. With -Dlogin it types
 * those into the login screen, as a user would; with -Dlog it prints the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        if (System.getProperty("log") != null) {
            ShadowLog.stream = System.out;
        }
        Activity activity = Host.follow(Robolectric.buildActivity(ProquoteSplashScreenActivity.class).setup().get(), null, 15000);
        String login = System.getProperty("login");
        if (login != null && activity.findViewById(R.id.username_edit) != null) {
            String[] parts = login.split("/");
            Host.logIn(activity, parts[0], parts[1], parts[2]);
            activity = Host.follow(activity, null, 15000);
        }
        System.out.println("Screen: " + activity.getClass().getName());
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.print(Host.text(activity.getWindow().getDecorView()));
    }
}
