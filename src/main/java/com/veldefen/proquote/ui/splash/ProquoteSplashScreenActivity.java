/*
 * Splash activity whose configuration step only sets the splash layout; the rest comes from its
 * base class.
 */
package com.veldefen.proquote.ui.splash;

import com.veldefen.common.ui.splash.SplashScreenActivity;
import com.proquote.R;

public class ProquoteSplashScreenActivity extends SplashScreenActivity {

    @Override
    public void loadConfiguration() {
        setContentView(R.layout.splash);
    }

}
