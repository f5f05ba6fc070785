package com.veldefen.proquote;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part that Robolectric changes: its activity shadow builds managed dialogs through
 * onCreateDialog(int) alone, so the screens that build theirs in onCreateDialog(int, Bundle) (the
 * home tabs, every BaseActivity) would show none. The platform's own managed dialogs run instead.
 * The home tabs' ActivityGroup gets this shadow too, in place of Robolectric's group shadow (whose
 * stand-in current activity is dropped for the platform's): use shadowOf((Activity) home).
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Platform.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Platform.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Platform.class, realActivity).removeDialog(id);
    }

    /**
     * Robolectric's activity shadow answers getParent() from a field of its own that nothing sets,
     * so the home tabs' screens would not see the ActivityGroup that started them; the platform
     * answers instead.
     */
    @Implementation
    @Override
    protected Activity getParent() {
        return reflector(Platform.class, realActivity).getParent();
    }

    /** The same for the home tabs' ActivityGroup. */
    @Implements(ActivityGroup.class)
    public static class Group extends ManagedDialogs {
    }

    @ForType(Activity.class)
    interface Platform {

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);

        @Direct
        Activity getParent();
    }
}
