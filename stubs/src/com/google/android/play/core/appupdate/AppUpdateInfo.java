// Stand-in for Play Core's AppUpdateInfo: what the store (StoreAppUpdateManager) says about an update.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public final class AppUpdateInfo {
    private final int updateAvailability;
    private final int availableVersionCode;
    private final Integer clientVersionStalenessDays;
    private final int installStatus;
    private final long bytesDownloaded;
    private final long totalBytesToDownload;

    AppUpdateInfo(int updateAvailability, int availableVersionCode, Integer clientVersionStalenessDays,
            int installStatus, long bytesDownloaded, long totalBytesToDownload) {
        this.updateAvailability = updateAvailability;
        this.availableVersionCode = availableVersionCode;
        this.clientVersionStalenessDays = clientVersionStalenessDays;
        this.installStatus = installStatus;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytesToDownload = totalBytesToDownload;
    }

    public int availableVersionCode() {
        return availableVersionCode;
    }

    public long bytesDownloaded() {
        return bytesDownloaded;
    }

    public Integer clientVersionStalenessDays() {
        return clientVersionStalenessDays;
    }

    public int installStatus() {
        return installStatus;
    }

    /** Both flow types are offered for an available update, none otherwise. */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return updateAvailability == UpdateAvailability.UPDATE_AVAILABLE;
    }

    public long totalBytesToDownload() {
        return totalBytesToDownload;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public int updatePriority() {
        // Always 0; Play Core reports the priority given to the release, from 0 to 5.
        return 0;
    }
}
