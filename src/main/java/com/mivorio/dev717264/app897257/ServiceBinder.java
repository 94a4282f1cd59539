package com.mivorio.dev717264.app897257;

import android.os.Binder;

/**
 * The binder a bound client gets: it hands over the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * The object itself is handed over, so this only works for clients in the same process.
     */
    public T getService() {
        return service;
    }
}
