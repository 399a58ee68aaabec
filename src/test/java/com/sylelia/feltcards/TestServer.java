package com.sylelia.feltcards;

import stub.server.FeltServer;
import stub.server.UnpaidBilling;

/** Starts the replacement server once per test run and points the app at it. */
public final class TestServer {
    private static FeltServer server;
    /** Card charges answer unpaid, as the server's billing stand-in does, unless a test sets this. */
    public static volatile boolean cardsPay;

    public static synchronized FeltServer start() throws java.io.IOException {
        if (server == null) {
            UnpaidBilling unpaid = new UnpaidBilling();
            server = FeltServer.start(0, (account, cents, token) -> cardsPay || unpaid.charge(account, cents, token));
            System.setProperty("feltcards.api.url", server.url() + "api/");
            System.setProperty("feltcards.auth.url", server.url() + "auth/");
            System.setProperty("feltcards.s3.url", server.url() + "s3");
            System.setProperty("feltcards.places.url", server.url() + "maps/api/place");
        }
        return server;
    }
}
