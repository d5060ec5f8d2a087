/*
 * Covers the login screen under Robolectric: where each fixture supervisor lands after logging in,
 * what the backend double records for an automatic bus assignment, and which messages appear on
 * the login card. It also covers how a stored session is restored or refused on restart. Intent
 * extras are read with keys built from the EXTRA prefix plus a screen name and an extra name.
 * Refusals are checked both on the card and by the absence of tokens or stored preferences.
 */
package com.obvaria.schoolbustracker.supervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;

import com.obvaria.schoolbustracker.supervisor.demo.R;
import com.obvaria.schoolbustracker.supervisor.ui.SupervisorBusesActivity;
import com.obvaria.schoolbustracker.supervisor.ui.SupervisorStudentsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Every extra key checked here is this prefix followed by a screen name and an extra name.
     */
    private static final String EXTRA = "com.obvaria.schoolbustracker.uk.buckswood.ui.";
    private final AppRun app = new AppRun();

    @Test
    public void supervisorWithoutBusGoesToRouteSelection() {
        // ana has no bus assigned, so the login routes her to route selection.
        Activity next = app.loginAs("ana");

        assertEquals(SupervisorBusesActivity.class, next.getClass());
        // The school type travels to route selection as an extra.
        assertEquals("school", next.getIntent().getStringExtra(EXTRA + "NotificationsActivity_extra_school_type"));
    }

    @Test
    public void supervisorOnABusGoesToItsStudents() {
        Activity next = app.loginAs("ben");

        assertEquals(SupervisorStudentsActivity.class, next.getClass());
        // Bus and route ids travel as strings, not numbers.
        assertEquals("2", next.getIntent().getStringExtra(EXTRA + "SupervisorStudentsActivity_extra_id_bus"));
        assertEquals("101", next.getIntent().getStringExtra(EXTRA + "SupervisorStudentsActivity_extra_id_route"));
    }

    @Test
    public void autoAssignedSupervisorIsPostedOnTheBusAndStartsAutomatically() throws Exception {
        Activity next = app.loginAs("carla");

        assertEquals(SupervisorStudentsActivity.class, next.getClass());
        assertEquals("3", next.getIntent().getStringExtra(EXTRA + "SupervisorStudentsActivity_extra_id_bus"));
        assertEquals("100", next.getIntent().getStringExtra(EXTRA + "SupervisorStudentsActivity_extra_id_route"));
        // The flag defaults to false when absent, so assertTrue proves that the login set it.
        assertTrue(next.getIntent().getBooleanExtra(EXTRA + "NotificationsActivity_extra_auto_start", false));
        // Index 2 of users is carla's record; it now holds the bus and route that the login
        // assigned.
        JSONObject carla = Backend.state().getJSONArray("users").getJSONObject(2);
        assertEquals("3", carla.getString("idbus"));
        assertEquals("100", carla.getString("idroute"));
    }

    @Test
    public void autoAssignThatTheBackendRefusesShowsItsMessageOnTheCardAlsoWhenRestoring() {
        // gil's automatic bus is ben's
        Activity login = app.start();
        // The card must show the backend's own refusal text.
        AppRun.login(login, "gil", "gil-pass");
        AppRun.showsInfo(login, "This bus already has a supervisor");

        // After a restart the same message and the visible card remain, so a refused automatic
        // assignment is not restored as a usable session.
        Activity restored = app.restart();
        AppRun.showsInfo(restored, "This bus already has a supervisor");
        assertEquals(View.VISIBLE, restored.findViewById(R.id.loginCardLayout).getVisibility());
    }

    @Test
    public void emptyFieldsAreRefusedWithoutARequest() throws Exception {
        Activity login = app.start();
        // A password of only spaces counts as empty.
        AppRun.login(login, "ana", "  ");

        assertEquals(login.getString(R.string.msg_user_y_pass_no_vacio), AppRun.info(login, R.id.infoTv));
        // An empty tokens object shows the backend double issued no token, so no login request
        // reached it.
        assertEquals(0, Backend.state().getJSONObject("tokens").length());
    }

    @Test
    public void wrongPasswordShowsTheBackendMessageOnTheCard() {
        Activity login = app.start();
        AppRun.login(login, "ana", "guess");

        assertEquals("Wrong username or password", AppRun.info(login, R.id.infoTv));
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginCardLayout).getVisibility());
        // The login activity stays open after a refusal.
        assertFalse(login.isFinishing());
    }

    @Test
    public void userWhoIsNotASupervisorIsRefusedAndNothingIsStored() {
        Activity login = app.start();
        AppRun.login(login, "dan", "dan-pass");

        assertEquals(login.getString(R.string.msg_rol_incorrecto), AppRun.info(login, R.id.infoTv));
        // For a user without the supervisor role, neither the token nor the C_L_JSON preference is
        // written.
        assertNull(PreferenceManager.getDefaultSharedPreferences(login).getString("S_TOKEN", null));
        assertNull(PreferenceManager.getDefaultSharedPreferences(login).getString("C_L_JSON", null));
    }

    @Test
    public void storedSessionIsRestoredAtStart() {
        app.loginAs("ana");

        Activity login = app.restart();
        // With a stored session the card stays hidden and the screen moves on by itself to route
        // selection.
        assertEquals(View.GONE, login.findViewById(R.id.loginCardLayout).getVisibility());
        assertEquals(SupervisorBusesActivity.class, app.follow(login).getClass());
        // is_alive renewed the session with a cookie that has no expiry date
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(login).getLong("S_C_EXPIRY_DATE", 0));
    }

    @Test
    public void storedSessionThatTheBackendRevokedShowsTheLoginCard() {
        app.loginAs("ana");
        // Resetting the backend double drops the token issued at login, so the stored session no
        // longer validates.
        Backend.reset();

        Activity login = app.restart();
        // the restoring message stands until the backend answers
        AppRun.showsInfo(login, "Your session has expired");
        // The card becomes visible again so the user can log in afresh.
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginCardLayout).getVisibility());
    }
}
