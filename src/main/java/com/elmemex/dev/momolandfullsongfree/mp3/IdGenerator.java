/*
 * Each call atomically adds one to a shared counter starting at 1, so concurrent callers never get
 * the same value before it wraps.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out unique PendingIntent request codes. */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
