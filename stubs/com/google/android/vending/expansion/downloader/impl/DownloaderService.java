/*
 * Stand-in for the expansion-file downloader library's download service. Before it fetches
 * anything it asks the licence server which files to fetch; that server is one this project can't
 * have, and the licensing stand-in always refuses, so the service fetches nothing: it starts,
 * remembers its clients' Messengers, checks the licence and reports its states to the clients.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;

import java.util.HashSet;

public abstract class DownloaderService extends Service {
    private final HashSet<Messenger> mClients = new HashSet<Messenger>(); // a client that binds again is one client
    private int mState = IDownloaderClient.STATE_IDLE;
    private LicenseChecker mChecker;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DownloaderServiceMarshaller.MSG_CLIENT_UPDATED:
                mClients.add(msg.replyTo);
                sendState(msg.replyTo);
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                mChecker.onDestroy();
                setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                checkLicense();
                break;
            // MSG_SET_DOWNLOAD_FLAGS: the flags choose the networks a download may use, and no
            // download runs here.
            }
        }
    });

    /** The app's licence key, in base64. */
    public abstract String getPublicKey();

    /** The salt for the licence answers the service keeps. */
    public abstract byte[] getSALT();

    /** The receiver that the service's alarms wake to resume a download. */
    public abstract String getAlarmReceiverClassName();

    @Override
    public void onCreate() {
        super.onCreate();
        mChecker = new LicenseChecker(this, new StrictPolicy(), getPublicKey());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkLicense();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        mChecker.onDestroy();
        super.onDestroy();
    }

    /** The licence server's answer names the files to fetch. */
    private void checkLicense() {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        mChecker.checkAccess(new LicenseCheckerCallback() {
            public void allow(int reason) {
                // This replacement has no code to fetch the files the answer names.
                setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
            }

            public void dontAllow(int reason) {
                setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
            }

            public void applicationError(int errorCode) {
                setState(IDownloaderClient.STATE_FAILED);
            }
        });
    }

    private void setState(int state) {
        mState = state;
        for (Messenger client : mClients) {
            sendState(client);
        }
    }

    private void sendState(Messenger client) {
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED,
                    mState, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
