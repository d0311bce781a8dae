package com.nordeto.tfboysmusicalbum;

import android.os.Binder;

/**
 * Returned by a service's onBind; hands the service to the bound client.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
