package com.Zenrilin.newsongs;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Queued downloads start on their own only over a connected network that is not metered.
 */
public class AutoDownload {
    public static boolean isAllowed() {
        if (!ConnectivityChecker.isConnected()) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) ConnectivityChecker.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && !cm.isActiveNetworkMetered();
    }
}
