/*
 * Stand-in for the SlidingMenu library (no registry serves it): a left-hand menu behind the
 * content, with only the members the app calls. The sliding itself is handed to the support
 * library's DrawerLayout; the menu opens and closes without animation.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;

public class SlidingMenu extends DrawerLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_NONE = 2;

    private View behindView;
    private int behindOffset;
    private boolean fadeEnabled = true;
    private float fadeDegree = 0.66f;

    public SlidingMenu(Context context) {
        super(context);
    }

    /** Puts the content above the menu: the first child fills the layout. */
    public void setContent(View content) {
        addView(content, 0, new DrawerLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Puts the menu behind the content, replacing an earlier one. */
    public void setMenu(View menu) {
        if (behindView != null) {
            removeView(behindView);
        }
        behindView = menu;
        DrawerLayout.LayoutParams lp = new DrawerLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, GravityCompat.START);
        addView(menu, lp);
        applyBehindWidth();
    }

    public void setSlidingEnabled(boolean enabled) {
        setDrawerLockMode(enabled ? LOCK_MODE_UNLOCKED : LOCK_MODE_LOCKED_CLOSED);
    }

    /** Margin mode opens the menu with a swipe from the edge; none opens it only from code. */
    public void setTouchModeAbove(int mode) {
        // Other modes leave the lock unchanged, so margin does not undo none.
        if (mode == TOUCHMODE_NONE) {
            setDrawerLockMode(LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /** Only LEFT is supported. */
    public void setMode(int mode) {
        if (mode != LEFT) {
            throw new IllegalArgumentException("Only SlidingMenu.LEFT is supported");
        }
    }

    /** The content keeps this much of the screen visible while the menu is open. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getContext().getResources().getDimensionPixelSize(resId);
        applyBehindWidth();
    }

    /** The menu does not scroll at its own rate in this stand-in. */
    public void setBehindScrollScale(float scale) {
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
        applyScrim();
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
        applyScrim();
    }

    public boolean isMenuShowing() {
        return behindView != null && isDrawerOpen(behindView);
    }

    public void toggle() {
        if (behindView == null) {
            return;
        }
        if (isMenuShowing()) {
            closeDrawer(behindView, false);
        } else {
            openDrawer(behindView, false);
        }
    }

    private void applyBehindWidth() {
        if (behindView != null) {
            int width = getResources().getDisplayMetrics().widthPixels - behindOffset;
            behindView.getLayoutParams().width = Math.max(width, 0);
            behindView.requestLayout();
        }
    }

    private void applyScrim() {
        // The fade darkens the content with a black scrim, e.g. degree 0.66 gives alpha 168, not a
        // fade over the menu.
        setScrimColor(fadeEnabled ? ((int) (fadeDegree * 255) << 24) : 0);
    }
}
