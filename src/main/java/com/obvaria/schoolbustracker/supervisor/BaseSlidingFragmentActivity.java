/*
 * Gives sliding-menu activities the same Calligraphy context wrapping and lifecycle logging as the
 * app-compatible base. Every override logs under the runtime subclass's simple name and then
 * delegates to SlidingFragmentActivity. It builds no dependency-injection component, so subclasses
 * that need injected objects must obtain them another way. onCreate(Bundle) and
 * onPostCreate(Bundle) are not overridden here, so the one-argument creation steps produce no log
 * line of their own.
 */
package com.obvaria.schoolbustracker.supervisor;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.Menu;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseSlidingFragmentActivity extends SlidingFragmentActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so layouts the activity inflates afterwards pass through
        // Calligraphy's wrapped context.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Only the persistable variant is logged. When the platform calls it, its default forwards to
     * onCreate(Bundle), which passes straight through to SlidingFragmentActivity without a log
     * line here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        Log.d(getClass().getSimpleName(), "Lifecycle: onCreate(Bundle savedInstanceState, PersistableBundle persistentState)");
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        Log.v(getClass().getSimpleName(), "Lifecycle: onAttachFragment(Fragment fragment)");
        super.onAttachFragment(fragment);
    }

    /**
     * Support-library fragments arrive through this overload and framework fragments through the
     * other, so each attachment is logged once under the matching signature.
     */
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

    /**
     * The platform's default for this persistable variant forwards to the one-argument method,
     * which is also overridden, so a single restore writes two log lines.
     */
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
     * SlidingFragmentActivity's result is passed through unchanged. A subclass that adds items
     * must still return true for the menu to appear.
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

    /**
     * As with restore, the persistable save forwards to the one-argument save, so one save can log
     * twice.
     */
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


    /**
     * Logged only when a stopped activity comes back, so it appears between onStop and onStart and
     * never after the first creation.
     */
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

}
