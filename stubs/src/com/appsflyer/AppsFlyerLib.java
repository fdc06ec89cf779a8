// Stand-in for the AppsFlyer attribution SDK (an ad service, not rebuilt): it records the state it is
// given and sends nothing.
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private boolean advertisingIdentifiersDisabled;
    private boolean stopped;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setDisableAdvertisingIdentifiers(boolean disable) {
        advertisingIdentifiersDisabled = disable;
    }

    /** Sends nothing: there is no attribution server here. */
    public void start(Context context) {}

    public void stop(boolean shouldStop, Context context) {
        stopped = shouldStop;
    }

    public boolean isStopped() {
        return stopped;
    }
}
