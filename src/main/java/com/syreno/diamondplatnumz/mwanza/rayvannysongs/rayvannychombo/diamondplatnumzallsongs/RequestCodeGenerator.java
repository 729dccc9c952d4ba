package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import java.util.concurrent.atomic.AtomicInteger;

/** Fresh request codes, so PendingIntents that differ only in extras stay distinct. */
public final class RequestCodeGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
