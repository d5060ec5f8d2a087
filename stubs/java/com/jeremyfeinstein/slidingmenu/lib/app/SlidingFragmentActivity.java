/*
 * Stand-in for the SlidingMenu library's SlidingFragmentActivity (no registry serves it): a support
 * FragmentActivity whose content sits above a SlidingMenu, with only the members the app calls.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu slidingMenu;

    public SlidingMenu getSlidingMenu() {
        if (slidingMenu == null) {
            slidingMenu = new SlidingMenu(this);
        }
        return slidingMenu;
    }

    /**
     * Only the layout-id form wraps content in the menu; the view forms do not.
     */
    @Override
    public void setContentView(int layoutResID) {
        getSlidingMenu().setContent(getLayoutInflater().inflate(layoutResID, getSlidingMenu(), false));
        super.setContentView(getSlidingMenu());
    }

    public void setBehindContentView(int layoutResID) {
        setBehindContentView(getLayoutInflater().inflate(layoutResID, getSlidingMenu(), false));
    }

    public void setBehindContentView(View view) {
        getSlidingMenu().setMenu(view);
    }

    /** The screens have no action bar; the setting is accepted and has no effect. */
    public void setSlidingActionBarEnabled(boolean enabled) {
    }

    public void toggle() {
        getSlidingMenu().toggle();
    }
}
