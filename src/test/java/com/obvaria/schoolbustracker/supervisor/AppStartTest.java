/*
 * Launches the app fresh and checks that, with no session stored, the splash hands over to
 * LoginActivity with the login card showing and the info bar hidden. It then prints the screen's
 * texts and saves a screenshot.
 */
package com.obvaria.schoolbustracker.supervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.obvaria.schoolbustracker.supervisor.demo.R;
import com.obvaria.schoolbustracker.supervisor.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void splashOpensTheLoginCardWhenNoSessionIsStored() {
        AppRun app = new AppRun();
        // start resets the backend and clears the in-memory session, then returns the screen the
        // splash opened.
        Activity login = app.start();

        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(app.splash.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginCardLayout).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.infoTv).getVisibility());
        System.out.println("First screen: " + app.describe(login));
        System.out.println("Screenshot: " + app.screenshot(login, "target/first-screen.png"));
    }
}
