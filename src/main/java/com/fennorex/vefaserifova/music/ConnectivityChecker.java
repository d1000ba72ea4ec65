/*
 * Answers whether a network is connected by asking ConnectivityManager for the active network.
 */
package com.fennorex.vefaserifova.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService sets the context in
 * onCreate.
 */
final class ConnectivityChecker {
    static Context context;

    private ConnectivityChecker() {
    }

    static boolean isConnected() {
        // context must be set before the first call. A missing ConnectivityManager or no active
        // network counts as not connected.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
