package com.ralteza.custom.charlysfunradio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes unique within the process, so PendingIntents made from them never replace each
 * other.
 */
final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
