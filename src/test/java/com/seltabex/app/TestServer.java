package com.seltabex.app;

import stubs.StubServer;

/** Starts stubs/StubServer once per JVM and points the app's three endpoint settings at it. */
final class TestServer {
    private TestServer() {}

    static synchronized void start() throws Exception {
        // System properties outlive Robolectric's per-test class loaders, so one server serves all.
        if (System.getProperty("seltabex.api") != null) return;
        String base = "http://127.0.0.1:" + StubServer.start(0).port();
        System.setProperty("seltabex.api", base);
        System.setProperty("seltabex.quotes", base + "/quotes");
        System.setProperty("seltabex.updates", base + "/downloads/");
    }
}
