package com.obvaria.schoolbustracker.supervisor.extensions.di.modules;

import android.app.Activity;

import dagger.Module;

/**
 * Module of the activity that builds the per-activity component.
 */
@Module
public class ActivityModule {

    private final Activity activity;

    /**
     * Holds the activity for as long as the module lives.
     */
    public ActivityModule(Activity activity) {
        this.activity = activity;
    }
}
