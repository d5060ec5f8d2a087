/*
 * Serves as the base class for app-compatible activities. It routes the base context through
 * Calligraphy, builds a per-activity Dagger ActivityComponent in onCreate(Bundle), and logs each
 * lifecycle and menu callback before delegating to the superclass. Subclasses read the component
 * through getActivityComponent once super.onCreate has returned, for example to call inject on it.
 * Log tags are the runtime subclass's simple name, so filtering on one activity's class name shows
 * only its events, with core transitions at debug level and the rest at verbose.
 */
package com.obvaria.schoolbustracker.supervisor;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;

import com.obvaria.schoolbustracker.supervisor.extensions.di.components.ActivityComponent;
import com.obvaria.schoolbustracker.supervisor.extensions.di.components.DaggerActivityComponent;
import com.obvaria.schoolbustracker.supervisor.extensions.di.modules.ActivityModule;
import com.obvaria.schoolbustracker.supervisor.extensions.di.modules.NetworkModule;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseAppCompatActivity extends AppCompatActivity {
    /**
     * Null until onCreate(Bundle) runs, and replaced with a freshly built component on every
     * onCreate. Each activity instance, including one recreated after a configuration change,
     * therefore gets its own graph and its own cached network objects.
     */
    private ActivityComponent mActivityComponent;

    @Override
    protected void attachBaseContext(Context newBase) {
        // This runs before onCreate, so every layout the activity later inflates goes through
        // Calligraphy's wrapped context.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(getClass().getSimpleName(), "Lifecycle: onCreate(Bundle savedInstanceState)");
        super.onCreate(savedInstanceState);

        // The cast requires the app's Application class to be SbtSupervisorApp; otherwise a
        // ClassCastException ends creation. A null getComponent result fails the builder's null
        // check, and build throws IllegalStateException if no application component was set.
        mActivityComponent = DaggerActivityComponent.builder()
                .activityModule(new ActivityModule(this))
                .networkModule(new NetworkModule())
                .applicationComponent(((SbtSupervisorApp) getApplication()).getComponent())
                .build();
    }

    /**
     * The platform calls this variant only for activities persisted across reboots. Its default
     * forwards to onCreate(Bundle), so the component is still built and both creation log lines
     * appear.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        Log.d(getClass().getSimpleName(),
                "Lifecycle: onCreate(Bundle savedInstanceState, PersistableBundle persistentState)");
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        Log.v(getClass().getSimpleName(), "Lifecycle: onAttachFragment(Fragment fragment)");
        super.onAttachFragment(fragment);
    }

    @Override
    public void onAttachFragment(android.support.v4.app.Fragment fragment) {
        Log.v(getClass().getSimpleName(), "Lifecycle: onAttachFragment(android.support.v4.app.Fragment fragment)");
        super.onAttachFragment(fragment);
    }

    @Override
    public void onContentChanged() {
        Log.v(getClass().getSimpleName(), "Lifecycle: onContentChanged()");
        super.onContentChanged();
    }

    @Override
    protected void onStart() {
        Log.d(getClass().getSimpleName(), "Lifecycle: onStart()");
        // Every override here must keep its super call. The framework throws
        // SuperNotCalledException when lifecycle methods such as onStart, onPause or onDestroy
        // skip it.
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(getClass().getSimpleName(), "Lifecycle: onActivityResult(int requestCode, int resultCode, Intent data)");
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.v(getClass().getSimpleName(), "Lifecycle: onRestoreInstanceState(Bundle savedInstanceState)");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        Log.v(getClass().getSimpleName(), "Lifecycle: onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState)");
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        Log.v(getClass().getSimpleName(), "Lifecycle: onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState)");
        super.onPostCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        Log.v(getClass().getSimpleName(), "Lifecycle: onPostCreate(@Nullable Bundle savedInstanceState)");
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        Log.d(getClass().getSimpleName(), "Lifecycle: onResume()");
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        Log.v(getClass().getSimpleName(), "Lifecycle: onPostResume()");
        super.onPostResume();
    }

    @Override
    public void onAttachedToWindow() {
        Log.v(getClass().getSimpleName(), "Lifecycle: onAttachedToWindow()");
        super.onAttachedToWindow();
    }

    /**
     * Returning the superclass value keeps the framework default. A subclass that inflates its own
     * menu must return true for that menu to be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(getClass().getSimpleName(), "Lifecycle: onCreateOptionsMenu(Menu menu)");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d(getClass().getSimpleName(), "Lifecycle: onPrepareOptionsMenu(Menu menu)");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        Log.d(getClass().getSimpleName(), "Lifecycle: onPause()");
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        Log.v(getClass().getSimpleName(), "Lifecycle: onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)");
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.v(getClass().getSimpleName(), "Lifecycle: onSaveInstanceState(Bundle outState)");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        Log.d(getClass().getSimpleName(), "Lifecycle: onStop()");
        super.onStop();
    }


    @Override
    protected void onRestart() {
        Log.d(getClass().getSimpleName(), "Lifecycle: onRestart()");
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        Log.d(getClass().getSimpleName(), "Lifecycle: onDestroy()");
        super.onDestroy();
    }

    /**
     * Returns null if called before onCreate(Bundle) has run, for example from attachBaseContext.
     * After that, it returns the component built for this instance.
     */
    public ActivityComponent getActivityComponent() {
        return mActivityComponent;
    }
}
