package com.Zenrilin.newsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports the device's network state. AudioCacheService.onCreate hands it the application context,
 * which the cache classes also use to find their directory.
 */
public class ConnectivityChecker {
    static Context context;

    static void init(Context c) {
        context = c.getApplicationContext();
    }

    static NetworkInfo getActiveNetwork() {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /**
     * False before init and while no network is connected.
     */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }
}
