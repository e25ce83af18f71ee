/*
 * Stand-in for the expansion-file downloader library: what a client asks of the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /** Lets the download use a cellular connection. */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /** Hands the service the Messenger that the client hears on. */
    void onClientUpdated(Messenger clientMessenger);
}
