/*
 * Hands out codes from one atomic counter shared across the process, so concurrent callers never
 * get the same code before it wraps.
 */
package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct request codes for PendingIntents. */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    /**
     * The first call returns 1, then 2, 3 and so on; past Integer.MAX_VALUE the counter wraps to
     * negative values.
     */
    public static int next() {
        return last.incrementAndGet();
    }
}
