/*
 * Stand-in for the Crashlytics crash-reporting kit, which no registry serves: it keeps the user
 * identifier it is given and sends nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
    private static String sUserIdentifier;

    public static void setUserIdentifier(String identifier) {
        sUserIdentifier = identifier;
    }
}
