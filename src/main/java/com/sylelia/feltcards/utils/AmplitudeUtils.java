/*
 * Groups fixed analytics event names as string constants in a nested class, so callers reference
 * an event by constant instead of repeating its text.
 */
package com.sylelia.feltcards.utils;

public class AmplitudeUtils {

    public static class Events {
        public static final String SignIn = "User Login";
        public static final String SignUp = "Account Created";
        public static final String SignOut = "User Logout";
        public static final String NewDevice = "New Device";
        public static final String CardSent = "CardSent";
        public static final String CardCreated = "Card Created";
        public static final String CardCopied = "Card Copied";
    }


}
