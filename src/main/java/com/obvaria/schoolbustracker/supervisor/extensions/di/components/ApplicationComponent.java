/*
 * Declares the application-wide Dagger graph built from ApplicationModule, whose singleton-scoped
 * objects live as long as the component, and lets SbtSupervisorApp receive its injected fields.
 */
package com.obvaria.schoolbustracker.supervisor.extensions.di.components;

import com.obvaria.schoolbustracker.supervisor.SbtSupervisorApp;
import com.obvaria.schoolbustracker.supervisor.extensions.di.modules.ApplicationModule;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {ApplicationModule.class})
public interface ApplicationComponent {
    /**
     * Injection point for the {@link SbtSupervisorApp}
     */
    void inject(SbtSupervisorApp app);
}
