/*
 * Stand-in for the Crashlytics crash-report service: logs the user it is given, nothing more.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void setUserIdentifier(String identifier) {
        Log.i("Crashlytics", "user " + identifier);
    }
}
