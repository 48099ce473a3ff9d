/*
 * Answers whether the active network is connected, using the application's ConnectivityManager; a
 * missing manager or no active network counts as offline.
 */
package com.Solvirix.newsongs;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
final class NetworkChecker {

    private NetworkChecker() {
    }

    static boolean isAvailable() {
        // The callers have no Context at hand, so the application's own is used.
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service gives null info, so the check falls through to false.
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }
}
