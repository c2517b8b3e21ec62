package com.hpplay.happyplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.lang.reflect.Field;

/**
 * Test helper: plays the device that the SDK needs (its uid) and gives each test the SDK's
 * process-wide singletons afresh, as a new process would.
 */
final class SdkHost {
    static void setAppUid(Application app, int uid) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.uid = uid;
    }

    static void freshSingletons() throws Exception {
        clear(SessionState.class, "instance");
        clear(JDNS.class, "sInstance");
        clear(JDNS.class, "mContext");
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
