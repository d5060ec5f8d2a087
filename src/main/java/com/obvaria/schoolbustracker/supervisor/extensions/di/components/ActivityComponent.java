package com.obvaria.schoolbustracker.supervisor.extensions.di.components;

import com.obvaria.schoolbustracker.supervisor.ui.splash.SplashActivity;

/**
 * Per-activity component, built by BaseAppCompatActivity; DaggerActivityComponent implements it.
 */
public interface ActivityComponent {
    /**
     * Each screen that injects fields needs its own inject method here.
     */
    void inject(SplashActivity activity);
}
