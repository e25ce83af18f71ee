/*
 * Stand-in for the expansion-file downloader library: the expansion files' names, where they are
 * kept (the app's obb folder), their checks, and the texts the download screen shows.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class Helpers {
    /** main.VERSION.PACKAGE.obb or patch.VERSION.PACKAGE.obb */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** The file's path in the app's obb folder. */
    public static String generateSaveFileName(Context c, String fileName) {
        return new File(c.getObbDir(), fileName).getPath();
    }

    /** Whether the file is in the obb folder with the given size; a wrong size may delete it. */
    public static boolean doesFileExist(Context c, String fileName, long fileSize,
            boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(c, fileName));
        if (file.exists()) {
            if (file.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                file.delete();
            }
        }
        return false;
    }

    /** 0: the file is missing, 1: it can be read, 2: it is there but can't be read. */
    public static int getFileStatus(Context c, String fileName) {
        File file = new File(generateSaveFileName(c, fileName));
        return !file.exists() ? 0 : file.canRead() ? 1 : 2;
    }

    /**
     * Whether a download can be saved: the storage that holds the obb folder is mounted for
     * writing and the folder is there (or can be made) and writable. The app's own obb folder
     * needs no storage permission from Android 4.4 on; before that the manifest's
     * WRITE_EXTERNAL_STORAGE is granted at install.
     */
    public static boolean canWriteOBBFile(Context c) {
        File obb = c.getObbDir();
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && (obb.isDirectory() || obb.mkdirs()) && obb.canWrite();
    }

    /** Hours, minutes and seconds, e.g. 1:02:05. */
    public static String getTimeRemaining(long timeRemainingMillis) {
        long s = timeRemainingMillis / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** Megabytes done of the total, e.g. 143.05MB / 572.20MB. */
    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / 1048576f,
                overallTotal / 1048576f);
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
        case IDownloaderClient.STATE_IDLE:
            return R.string.state_idle;
        case IDownloaderClient.STATE_FETCHING_URL:
            return R.string.state_fetching_url;
        case IDownloaderClient.STATE_CONNECTING:
            return R.string.state_connecting;
        case IDownloaderClient.STATE_DOWNLOADING:
            return R.string.state_downloading;
        case IDownloaderClient.STATE_COMPLETED:
            return R.string.state_completed;
        case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
            return R.string.state_paused_by_request;
        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            return R.string.state_paused_wifi_disabled_need_cellular_permission;
        case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            return R.string.state_paused_need_cellular_permission;
        case IDownloaderClient.STATE_PAUSED_ROAMING:
            return R.string.state_paused_roaming;
        case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
            return R.string.state_paused_sdcard_unavailable;
        case IDownloaderClient.STATE_FAILED_UNLICENSED:
            return R.string.state_failed_unlicensed;
        case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            return R.string.state_failed_fetching_url;
        case IDownloaderClient.STATE_FAILED_CANCELED:
            return R.string.state_failed_cancelled;
        case IDownloaderClient.STATE_FAILED:
            return R.string.state_failed;
        default:
            return R.string.state_unknown;
        }
    }
}
