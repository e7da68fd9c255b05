package com.elmemex.dev.momolandfullsongfree.mp3;

/**
 * The Binder AudioCacheService hands its clients.
 */
public class AudioCacheServiceBinder<T> extends ServiceBinder<T> {
    /**
     * Adds nothing to ServiceBinder. It gives AudioCacheService's binder a type of its own.
     */
    public AudioCacheServiceBinder(T service) {
        super(service);
    }
}
