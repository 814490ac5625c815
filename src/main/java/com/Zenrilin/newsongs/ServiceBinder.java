package com.Zenrilin.newsongs;

import android.app.Service;

/**
 * The binder that a service returns from onBind.
 */
public class ServiceBinder<T extends Service> extends LocalBinder {
    public ServiceBinder(T service) {
        super(service);
    }
}
