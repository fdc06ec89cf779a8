// Stand-in for Play Core's InstallState: one download/install status of an app update.
package com.google.android.play.core.install;

/**
 * Unlike Play Core's InstallState, this stub has no packageName(), only the four values passed to
 * it.
 */
public final class InstallState {
    private final int installStatus;
    private final int installErrorCode;
    private final long bytesDownloaded;
    private final long totalBytesToDownload;

    public InstallState(int installStatus, int installErrorCode, long bytesDownloaded, long totalBytesToDownload) {
        this.installStatus = installStatus;
        this.installErrorCode = installErrorCode;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytesToDownload = totalBytesToDownload;
    }

    public long bytesDownloaded() {
        return bytesDownloaded;
    }

    public int installErrorCode() {
        return installErrorCode;
    }

    public int installStatus() {
        return installStatus;
    }

    public long totalBytesToDownload() {
        return totalBytesToDownload;
    }
}
