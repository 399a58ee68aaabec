package com.sylelia.feltcards;

import stub.server.FeltServer;

/** Starts the replacement server once per test run and points the app at it. */
public final class TestServer {
    private static FeltServer server;

    public static synchronized FeltServer start() throws java.io.IOException {
        if (server == null) {
            server = FeltServer.start(0);
            System.setProperty("feltcards.api.url", server.url() + "api/");
            System.setProperty("feltcards.auth.url", server.url() + "auth/");
        }
        return server;
    }
}
