// Stand-in for Play Core's AppUpdateManagerFactory: hands out the store stand-in (StoreAppUpdateManager).
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {
    private AppUpdateManagerFactory() {}

    public static AppUpdateManager create(Context context) {
        // The context is not used, and every manager shares the same static store state.
        return new StoreAppUpdateManager();
    }
}
