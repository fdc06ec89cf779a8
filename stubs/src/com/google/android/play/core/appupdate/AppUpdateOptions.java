// Stand-in for Play Core's AppUpdateOptions: the type of an update flow.
package com.google.android.play.core.appupdate;

/**
 * Holds only the update type, unlike Play Core's AppUpdateOptions, which also carries whether
 * asset packs may be deleted.
 */
public final class AppUpdateOptions {
    private final int appUpdateType;

    private AppUpdateOptions(int appUpdateType) {
        this.appUpdateType = appUpdateType;
    }

    public static Builder newBuilder(int appUpdateType) {
        return new Builder(appUpdateType);
    }

    public int appUpdateType() {
        return appUpdateType;
    }

    public static final class Builder {
        private final int appUpdateType;

        private Builder(int appUpdateType) {
            this.appUpdateType = appUpdateType;
        }

        public AppUpdateOptions build() {
            return new AppUpdateOptions(appUpdateType);
        }
    }
}
