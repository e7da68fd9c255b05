package com.elmemex.dev.momolandfullsongfree.mp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The Binder a bound service hands its clients; a weak reference so a client that outlives the
 * service does not keep it alive.
 */
public class ServiceBinder<S> extends Binder {
    /**
     * get() returns null once the service has been collected, so clients check it before use.
     */
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
