package com.quaveren.jijian;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/** Starts the stand-in server once and points the app's OkHttpPool at it (the "jijian.server" setting). */
public final class StandIn {
    private StandIn() {
    }

    public static String serve() {
        try {
            String base = StandInServer.start();
            System.setProperty("jijian.server", base);
            return base;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper, moving its clock on 20 ms a step, until the condition holds while the app's worker
     * threads go on; fails after 500 steps (this class is instrumented, so the host clock would not move).
     */
    public static void idleUntil(BooleanSupplier condition) {
        for (int step = 0; step < 500; step++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting");
    }
}
