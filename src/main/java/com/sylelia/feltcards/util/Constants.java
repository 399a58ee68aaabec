/*
 * Groups request codes, which must stay distinct, and a request parameter name.
 */
package com.sylelia.feltcards.util;

public class Constants {

    public static class Requests {

        public final static int ContactNew = 1000;

        public final static int ContactEdit = 1001;

        public final static int SearchAddress = 1002;
    }

    public static class Parameters {

        public final static String ClientId = "client_id";
    }
}
