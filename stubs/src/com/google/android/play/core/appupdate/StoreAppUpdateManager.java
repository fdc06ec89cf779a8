// Stand-in for the Play Store's side of in-app updates (there is no store here). It answers as a store
// that holds no update for this app. Only a test's own call makes an update available
// (setUpdateAvailable) or moves its download (setInstallState); reset() goes back to no update.
// A flow opens the app's store page for a result, as the store's update screen would.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.InstallException;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.UpdateAvailability;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public final class StoreAppUpdateManager implements AppUpdateManager {
    private static final int INSTALL_STATUS_INSTALLING = 3;
    private static final int INSTALL_STATUS_DOWNLOADED = 11;
    private static final int ERROR_DOWNLOAD_NOT_PRESENT = -7;

    private static final List<InstallStateUpdatedListener> listeners = new CopyOnWriteArrayList<>();
    private static int availableVersionCode; // 0: no update
    private static long availableSinceMillis;
    private static int installStatus;
    private static long bytesDownloaded;
    private static long totalBytesToDownload;

    /** Test hook: the store now offers this version of the app. */
    public static void setUpdateAvailable(int versionCode) {
        availableVersionCode = versionCode;
        availableSinceMillis = System.currentTimeMillis();
    }

    /** Test hook: the update's download moves to this status; listeners are told. */
    public static void setInstallState(int status, long downloaded, long total) {
        installStatus = status;
        bytesDownloaded = downloaded;
        totalBytesToDownload = total;
        InstallState state = new InstallState(status, 0, downloaded, total);
        for (InstallStateUpdatedListener listener : listeners) {
            listener.onStateUpdate(state);
        }
    }

    /** Test hook: back to a store with no update for this app. */
    public static void reset() {
        availableVersionCode = 0;
        installStatus = 0;
        bytesDownloaded = 0;
        totalBytesToDownload = 0;
    }

    @Override
    public Task<AppUpdateInfo> getAppUpdateInfo() {
        if (availableVersionCode == 0) {
            return Tasks.forResult(new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE, 0, null, 0, 0, 0));
        }
        int stalenessDays = (int) TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - availableSinceMillis);
        return Tasks.forResult(new AppUpdateInfo(UpdateAvailability.UPDATE_AVAILABLE, availableVersionCode,
                stalenessDays, installStatus, bytesDownloaded, totalBytesToDownload));
    }

    @Override
    public Task<Void> completeUpdate() {
        if (installStatus != INSTALL_STATUS_DOWNLOADED) {
            return Tasks.forException(new InstallException(ERROR_DOWNLOAD_NOT_PRESENT));
        }
        // Only INSTALLING is reported; no install or app restart follows, as it would in Play
        // Core.
        setInstallState(INSTALL_STATUS_INSTALLING, bytesDownloaded, totalBytesToDownload);
        return Tasks.forResult(null);
    }

    @Override
    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, Activity activity, AppUpdateOptions options, int requestCode) {
        if (!appUpdateInfo.isUpdateTypeAllowed(options.appUpdateType())) {
            return false;
        }
        Intent storePage = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()))
                .setPackage("com.android.vending");
        // The activity result is whatever the store page returns, not the update flow's own result
        // codes.
        activity.startActivityForResult(storePage, requestCode);
        return true;
    }

    @Override
    public void registerListener(InstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }
}
