package com.quaveren.jijian;

import com.quaveren.jijian.utils.AppExecutors;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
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

    /** Points the app at a server that answers every request with an empty list, as one with no categories does, until closed. */
    public static final class Empty implements AutoCloseable {
        private final String before = System.getProperty("jijian.server");
        private final AtomicInteger answered = new AtomicInteger();
        private final HttpServer server;

        public Empty() throws IOException {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", x -> {
                byte[] body = "{\"errno\":0,\"data\":{\"list\":[]}}".getBytes(StandardCharsets.UTF_8);
                x.sendResponseHeaders(200, body.length);
                x.getResponseBody().write(body);
                x.close();
                answered.incrementAndGet();
            });
            server.start();
            System.setProperty("jijian.server", "http://127.0.0.1:" + server.getAddress().getPort());
        }

        /** Takes the step, then runs the main looper until it was answered and the app's network threads are done. */
        public void answer(Runnable step) {
            int before = answered.get();
            step.run();
            ThreadPoolExecutor network = (ThreadPoolExecutor) AppExecutors.getInstance().networkIO();
            idleUntil(() -> answered.get() > before && network.getActiveCount() == 0 && network.getQueue().isEmpty());
            ShadowLooper.idleMainLooper();
        }

        @Override
        public void close() {
            System.setProperty("jijian.server", before);
            server.stop(0);
        }
    }
}
