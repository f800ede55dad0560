/*
 * Returns a new request code on each call from one atomic counter shared by every thread of the
 * process.
 */
package com.mivorio.dev704511.app851866;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out process-unique request codes, so PendingIntents that differ only in their extras do
 * not replace each other.
 */
public final class NotificationIdGenerator {
    /**
     * The first code handed out is 1001.
     */
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
