/*
 * Exercises the sliding menus of both main screens. These cover opening and closing the menu,
 * listing notifications, changing the password, logging out, unassigning the bus, sending a
 * message, the support actions and the response to an unauthorized answer. Several tests loop over
 * ana, who lands on route selection, and ben, who lands on his students, calling app.loginAs again
 * on the same AppRun for each. Outcomes are read from screen views, the next started intent,
 * Robolectric's toast and permission shadows, and the backend double's state.
 */
package com.obvaria.schoolbustracker.supervisor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.obvaria.schoolbustracker.supervisor.demo.R;
import com.obvaria.schoolbustracker.supervisor.ui.LoginActivity;
import com.obvaria.schoolbustracker.supervisor.ui.NotificationsActivity;
import com.obvaria.schoolbustracker.supervisor.ui.SupervisorBusesActivity;
import com.obvaria.schoolbustracker.supervisor.ui.SupervisorMessageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The sliding menus of the route screen (ana) and of the students screen (ben). */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private final AppRun app = new AppRun();

    @Test
    public void menuOpensWithItsOptionsAndTheBackKeyClosesIt() {
        // The same steps run for both screens; each iteration logs in again on the same AppRun
        // before opening the menu.
        for (String user : new String[]{"ana", "ben"}) {
            SlidingFragmentActivity screen = (SlidingFragmentActivity) app.loginAs(user);
            screen.findViewById(R.id.menuIv).performClick();
            assertTrue(screen.getSlidingMenu().isMenuShowing());
            // isShown also requires every parent to be visible, so this proves the log-out item is
            // on screen and not merely in the layout.
            assertTrue(screen.findViewById(R.id.mapMenuCerrarSesionTv).isShown());

            // Back with the menu open closes the menu instead of finishing the activity.
            screen.onBackPressed();
            assertFalse(screen.getSlidingMenu().isMenuShowing());
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void notificationsAreListedNewestFirstFromBothMenus() {
        // Each screen has its own menu item for the notification list, paired by index with the
        // users array.
        int[] items = {R.id.mapMenuNotifListTv, R.id.notificationListTv};
        String[] users = {"ana", "ben"};
        for (int i = 0; i < users.length; i++) {
            Activity screen = app.loginAs(users[i]);
            screen.findViewById(items[i]).performClick();
            Activity notifications = app.follow(screen);
            assertEquals(NotificationsActivity.class, notifications.getClass());
            ListView list = (ListView) notifications.findViewById(R.id.notificationsLv);
            // The adapter is present only once the notifications have loaded; rows are then built
            // with getView and their titles read.
            AppRun.waitUntil("the notifications", () -> list.getAdapter() != null);
            String[] titles = new String[list.getAdapter().getCount()];
            for (int row = 0; row < titles.length; row++) {
                titles[row] = ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.notifTitleTv)).getText().toString();
            }
            // Both users see the same three titles, newest first.
            assertArrayEquals(new String[]{"New stop", "Road works", "Snow day"}, titles);
        }
    }

    @Test
    public void schoolWithoutNotificationsSaysSo() {
        // finn's school has no notifications, so the list screen shows its empty message in the
        // info bar.
        Activity screen = app.loginAs("finn");
        screen.findViewById(R.id.mapMenuNotifListTv).performClick();
        Activity notifications = app.follow(screen);

        assertEquals(notifications.getString(R.string.notif_list_no_hay_notificaciones_para_mostrar), AppRun.info(notifications, R.id.infoTv));
    }

    @Test
    public void changePasswordRefusesEmptyAndMismatchedFieldsThenChangesIt() throws Exception {
        Activity buses = app.loginAs("ana");
        buses.findViewById(R.id.mapMenuCambiarContrasenaTv).performClick();
        // Empty new fields are refused on the device, with the message in the menu's info view.
        changePassword(buses, "ana-pass", "", "");
        assertEquals(buses.getString(R.string.msg_campos_no_vacio), text(buses, R.id.infoMenuTv));
        changePassword(buses, "ana-pass", "bus-2027", "bus-2028");
        assertEquals(buses.getString(R.string.msg_campos_new_pass_no_coincide), text(buses, R.id.infoMenuTv));
        // The two refused attempts leave the stored password unchanged; index 0 of users is ana.
        assertEquals("ana-pass", user(0).getString("password"));

        changePassword(buses, "ana-pass", "bus-2027", "bus-2027");
        AppRun.waitUntil("the change", () -> text(buses, R.id.infoMenuTv).equals(buses.getString(R.string.msg_campos_pass_cambiado_correctamente)));
        // Logging out and back in with the new password proves that the backend stored it.
        buses.findViewById(R.id.mapMenuCerrarSesionTv).performClick();
        buses.findViewById(R.id.cerrarSesionOkBtnTv).performClick();
        Activity login = app.follow(buses);
        AppRun.login(login, "ana", "bus-2027");
        assertEquals(SupervisorBusesActivity.class, app.follow(login).getClass());

        Activity students = app.loginAs("ben");
        students.findViewById(R.id.mapMenuCambiarContrasenaTv).performClick();
        changePassword(students, "ben-pass", "van-77", "van-77");
        AppRun.waitUntil("the change", () -> text(students, R.id.infoMenuTv).equals(students.getString(R.string.msg_campos_pass_cambiado_correctamente)));
        // Index 1 of users is ben, whose change from the students screen is checked directly in
        // the backend.
        assertEquals("van-77", user(1).getString("password"));
    }

    @Test
    public void logOutRevokesTheTokenClearsTheSessionAndOpensLogin() throws Exception {
        for (String user : new String[]{"ana", "ben"}) {
            Activity screen = app.loginAs(user);
            screen.findViewById(R.id.mapMenuCerrarSesionTv).performClick();
            screen.findViewById(R.id.cerrarSesionOkBtnTv).performClick();

            assertEquals(LoginActivity.class, app.follow(screen).getClass());
            // The tokens object is empty after each logout, so the token is revoked from both
            // screens.
            assertEquals(0, Backend.state().getJSONObject("tokens").length());
            // The locally stored token is removed too.
            assertNull(PreferenceManager.getDefaultSharedPreferences(screen).getString("S_TOKEN", null));
        }
    }

    @Test
    public void unassigningTheBusClearsItAndOpensRouteSelection() throws Exception {
        Activity students = app.loginAs("ben");
        students.findViewById(R.id.desasignarBusSesionTv).performClick();
        // The menu item only opens a confirmation; the OK button performs the unassignment.
        students.findViewById(R.id.desasignarBusOkBtnTv).performClick();

        assertEquals(SupervisorBusesActivity.class, app.follow(students).getClass());
        // Both sides of the assignment are cleared, the user's idbus and the bus's iduserapp, and
        // each stays as an empty string rather than being removed.
        assertEquals("", user(1).getString("idbus"));
        assertEquals("", Backend.state().getJSONArray("buses").getJSONObject(1).getString("iduserapp"));
    }

    @Test
    public void messageIsSentAndAnEmptyOneIsRefused() throws Exception {
        Activity students = app.loginAs("ben");
        students.findViewById(R.id.enviarMensajeTv).performClick();
        Activity message = app.follow(students);
        assertEquals(SupervisorMessageActivity.class, message.getClass());

        // Sending with an empty message shows a toast and leaves the activity open.
        message.findViewById(R.id.sendTv).performClick();
        assertEquals(message.getString(R.string.msg_campos_no_vacio), ShadowToast.getTextOfLatestToast());
        ((TextView) message.findViewById(R.id.messageEt)).setText("Bus 2 is ten minutes late");
        message.findViewById(R.id.sendTv).performClick();
        // The message activity finishing marks a successful send; exactly one message is then
        // stored.
        AppRun.waitUntil("the message to be sent", message::isFinishing);
        JSONObject sent = Backend.state().getJSONArray("messages").getJSONObject(0);
        assertEquals("Bus 2 is ten minutes late", sent.getString("message"));
        assertEquals(1, Backend.state().getJSONArray("messages").length());
    }

    @Test
    public void supportCallMailVoiceAndLogoStartWhatTheCodeBuilds() {
        Activity login = app.start();
        // The logo works from the login screen without a session.
        login.findViewById(R.id.imgLogo).performClick();
        assertEquals("https://vendor.example", nextIntent(login).getDataString());

        for (String user : new String[]{"ana", "ben"}) {
            Activity screen = app.loginAs(user);
            // With CALL_PHONE denied, the call item requests the permission instead of calling, so
            // nextIntent finds no intent for another app.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
            screen.findViewById(R.id.lblCall).performClick();
            assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
            assertNull(nextIntent(screen));
            // Once granted, the same tap starts ACTION_CALL with the support number from
            // resources.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
            screen.findViewById(R.id.lblCall).performClick();
            Intent call = nextIntent(screen);
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals(screen.getString(R.string.tel_support), call.getDataString());
            screen.findViewById(R.id.lblMail).performClick();
            Intent mail = nextIntent(screen);
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertArrayEquals(new String[]{"help@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            screen.findViewById(R.id.lblVoice).performClick();
            // The voice dialog is a fragment added by tag, so the test waits for it before reading
            // its message.
            AppRun.waitUntil("the voice dialog", () -> voiceDialog(screen) != null);
            assertEquals(screen.getString(R.string.configure_voice),
                    ((TextView) voiceDialog(screen).getDialog().findViewById(R.id.messageTv)).getText().toString());
        }
    }

    @Test
    public void unauthorizedAnswerThenATapOnTheInfoBarLogsOut() {
        Activity buses = app.loginAs("ana");
        // Resetting the backend double makes the filter tap's request come back unauthorized.
        Backend.reset();
        buses.findViewById(R.id.filter0Tv).performClick();

        // The session-expired text is followed by a newline and the retry hint.
        assertEquals("Your session has expired.\n" + buses.getString(R.string.msg_pulse_para_reintentar), AppRun.info(buses, R.id.infoTv));
        buses.findViewById(R.id.infoTv).performClick();
        assertEquals(LoginActivity.class, app.follow(buses).getClass());
        // Logging out from the info bar also removes the stored C_L_JSON preference.
        assertNull(PreferenceManager.getDefaultSharedPreferences(buses).getString("C_L_JSON", null));
    }

    private static void changePassword(Activity screen, String old, String next, String repeated) {
        ((TextView) screen.findViewById(R.id.oldPassEt)).setText(old);
        ((TextView) screen.findViewById(R.id.newPassEt)).setText(next);
        ((TextView) screen.findViewById(R.id.repNewPassEt)).setText(repeated);
        // Callers open the change-password panel before calling this; it fills the three fields
        // and presses OK.
        screen.findViewById(R.id.cambiarPassOkBtnTv).performClick();
    }

    private static JSONObject user(int index) throws Exception {
        return Backend.state().getJSONArray("users").getJSONObject(index);
    }

    private static String text(Activity screen, int id) {
        View view = screen.findViewById(id);
        // A hidden view reads as an empty string, so a stale message left in a hidden info view
        // never satisfies a wait.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    /** The next intent for another app, past screens of this one and permission requests. */
    private static Intent nextIntent(Activity screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // Intents with an explicit component open this app's own screens, and REQUEST_PERMISSIONS
        // is the action a runtime permission request starts; both are skipped. Each call consumes
        // intents from the shadow's queue and returns null once it is empty.
        while (intent != null && (intent.getComponent() != null || "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()))) {
            intent = shadowOf(screen).getNextStartedActivity();
        }
        return intent;
    }

    private static DialogFragment voiceDialog(Activity screen) {
        // Null until a fragment with this tag has been added; the cast assumes the screen is a
        // FragmentActivity.
        return (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("EditDialogFragment");
    }
}
