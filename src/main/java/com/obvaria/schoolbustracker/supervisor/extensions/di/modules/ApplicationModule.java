/*
 * Dagger module holding the application that SbtSupervisorApp passes in when it builds its
 * component; it declares no providers.
 */
package com.obvaria.schoolbustracker.supervisor.extensions.di.modules;

import android.app.Application;

import dagger.Module;

/**
 * Module of the application component.
 */
@Module
public class ApplicationModule {

    private final Application application;

    public ApplicationModule(Application application) {
        this.application = application;
    }
}
