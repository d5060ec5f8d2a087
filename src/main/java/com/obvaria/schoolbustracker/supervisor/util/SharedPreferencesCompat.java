package com.obvaria.schoolbustracker.supervisor.util;

import android.content.SharedPreferences;

/**
 * Saves preference changes without blocking the caller.
 */
public class SharedPreferencesCompat {

    private SharedPreferencesCompat() {
    }

    public static void apply(SharedPreferences.Editor editor) {
        // apply writes in the background and reports no result; commit is the call that returns a
        // success flag.
        editor.apply();
    }
}
