package com.mivorio.dev717264.app897257;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a connected network. AudioCacheService.onCreate hands it the
 * application context.
 */
public class NetworkChecker {
    /**
     * Static, so setContext has to run before isConnected; until then context is null.
     */
    private static Context context;

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
