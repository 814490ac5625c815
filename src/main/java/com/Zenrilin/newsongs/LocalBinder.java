package com.Zenrilin.newsongs;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients. It holds its service weakly, so a client that outlives the
 * service does not keep it in memory.
 */
public class LocalBinder extends Binder {
    final WeakReference<? extends Service> serviceRef;

    LocalBinder(Service service) {
        serviceRef = new WeakReference<>(service);
    }
}
