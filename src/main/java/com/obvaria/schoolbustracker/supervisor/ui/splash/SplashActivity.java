/*
 * Shows the splash layout, injects its services, and after one second opens LoginActivity and
 * finishes itself. Leaving the screen earlier cancels the pending jump.
 */
package com.obvaria.schoolbustracker.supervisor.ui.splash;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.obvaria.schoolbustracker.supervisor.BaseAppCompatActivity;
import com.obvaria.schoolbustracker.supervisor.demo.R;
import com.obvaria.schoolbustracker.supervisor.extensions.network.service.GeneralService;
import com.obvaria.schoolbustracker.supervisor.ui.LoginActivity;

import rx.subscriptions.CompositeSubscription;

/**
 * Launcher screen: shows the splash for a moment, then opens the login screen and closes.
 */
public class SplashActivity extends BaseAppCompatActivity {

    private static final long SPLASH_DELAY_MS = 1000;

    // Filled by SplashActivity_MembersInjector
    GeneralService generalService;
    CompositeSubscription subscription;

    /**
     * Created with the activity on the main thread, so openLogin runs on the main looper.
     */
    private final Handler handler = new Handler();

    private final Runnable openLogin = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(SplashActivity.this, LoginActivity.class));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Must run in onCreate, because onDestroy calls unsubscribe on the injected subscription,
        // which would still be null without it.
        getActivityComponent().inject(this);
        handler.postDelayed(openLogin, SPLASH_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        // Dropping the callback stops a destroyed splash from still opening the login screen when
        // the second runs out.
        handler.removeCallbacks(openLogin);
        subscription.unsubscribe();
        super.onDestroy();
    }
}
