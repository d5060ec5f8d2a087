/*
 * When the process starts, builds the application-wide Dagger component, injects the application
 * into it, and then sets up the analytics holder. Activities reach the component through
 * getComponent.
 */
package com.obvaria.schoolbustracker.supervisor;

import android.app.Application;

import com.obvaria.schoolbustracker.supervisor.extensions.di.components.ApplicationComponent;
import com.obvaria.schoolbustracker.supervisor.extensions.di.components.DaggerApplicationComponent;
import com.obvaria.schoolbustracker.supervisor.extensions.di.modules.ApplicationModule;

/**
 * Application class: builds the singleton Dagger component that activity components depend on and
 * initialises the analytics trackers.
 */
public class SbtSupervisorApp extends Application {

    private ApplicationComponent component;

    @Override
    public void onCreate() {
        super.onCreate();
        component = DaggerApplicationComponent.builder()
                .applicationModule(new ApplicationModule(this))
                .build();
        component.inject(this);
        // From here on, AnalyticsTrackers.getInstance no longer throws.
        AnalyticsTrackers.initialize(this);
    }

    /**
     * Returns null until onCreate has run.
     */
    public ApplicationComponent getComponent() {
        return component;
    }
}
