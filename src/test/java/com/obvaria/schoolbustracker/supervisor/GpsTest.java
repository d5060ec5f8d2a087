/*
 * Checks the supervisor app's position-driven behaviour under Robolectric: automatic stop
 * confirmations, stop-radius entries, periodic position uploads, confirmations queued while
 * offline, and the GPS-disabled dialog. Each test logs in a fixture user through AppRun and feeds
 * locations through the shadow LocationManager with position. It advances the main looper's clock,
 * then reads what the backend double recorded through Backend.list or Backend.state. Location
 * permissions are granted before every test, and position first moves the clock ten seconds.
 * Successive calls therefore give the app readings spaced in time, and their order within a test
 * is the path the simulated bus drives.
 */
package com.obvaria.schoolbustracker.supervisor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.obvaria.schoolbustracker.supervisor.demo.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Jobs driven by the device's position, delivered through Robolectric's LocationManager. */
@RunWith(RobolectricTestRunner.class)
public class GpsTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own AppRun
     * through this field.
     */
    private final AppRun app = new AppRun();

    @Before
    public void grantLocation() {
        // Granted on the application's shadow before any activity is built, so each test's login
        // flow starts with both location permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void leavingTheNextStopConfirmsItAutomaticallyWithItsAbsentStudents() throws Exception {
        // On return exactly one status update exists, the login's confirm of stop 1000, so the
        // counts below start from one.
        Activity screen = carlaPastHerFirstStop();
        // A reading that the two assertions below tie to being at stop 1001, the next stop, with
        // the at-stop status.
        position(screen, 40.4200, -3.7050);
        assertEquals("1001", text(screen, R.id.nextIdStopTv));
        assertEquals(screen.getString(R.string.status_2_stop), text(screen, R.id.statusTv));
        // Moving away from that point counts as leaving 1001; the automatic confirm it causes
        // becomes the second status update, after the login's confirm of 1000.
        position(screen, 40.4250, -3.7050);

        AppRun.waitUntil("the automatic confirm", () -> updates().length() == 2);
        JSONObject update = updates().getJSONObject(1);
        assertEquals("AUTO", update.getString("type"));
        assertEquals("1001", update.getString("idstop"));
        // The expected value is compared as the text JSONArray.toString produces, so key order and
        // spacing matter; student 2 is the only entry, marked absent.
        assertEquals("[{\"idstudent\":2,\"status\":\"absent\"}]", update.getJSONArray("students").toString());
    }

    @Test
    public void stayingAtALaterStopOfTheRouteConfirmsItOnlyOnceTheBusLeaves() throws Exception {
        // Birch Lane (1003) comes after carla's next stop, Elm Square
        Activity screen = carlaPastHerFirstStop();
        // Two close readings at Birch Lane; the app skips Elm Square, and staying near the later
        // stop alone must not confirm it.
        position(screen, 40.4250, -3.7200);
        position(screen, 40.4251, -3.7200);
        AppRun.idleFor(500);
        // Half a second of idling after staying at the stop still leaves only the login confirm,
        // so arriving alone sends nothing.
        assertEquals(1, updates().length());

        // A reading 0.01 degrees of longitude further on leaves Birch Lane, and the confirm that
        // follows names 1003, not the skipped 1001.
        position(screen, 40.4250, -3.7300);
        AppRun.waitUntil("the automatic confirm", () -> updates().length() == 2);
        assertEquals("1003", updates().getJSONObject(1).getString("idstop"));
    }

    @Test
    public void enteringAStopRadiusOnACompanyRouteIsPosted() throws Exception {
        // eva's first confirm must complete and reload before the screen shows 2000 as the current
        // verified stop; the radius check below depends on that stop being passed.
        Activity screen = AppRun.students(app.loginAs("eva"));
        screen.findViewById(R.id.confirmIv).performClick();
        AppRun.waitUntil("the reload", () -> "2000".equals(text(screen, R.id.currentVerifiedIdStopTv)));

        // A reading inside the radius of stop 2001 on route 200; exactly one enterRadius record is
        // expected for it.
        position(screen, 40.4900, -3.6100);
        AppRun.waitUntil("the enter radius", () -> Backend.list("enterRadius").length() == 1);
        JSONObject entered = Backend.state().getJSONArray("enterRadius").getJSONObject(0);
        assertEquals("200", entered.getString("idroute"));
        assertEquals("2001", entered.getString("idstop"));
    }

    @Test
    public void positionIsUploadedEveryThirtySecondsUntilTheScreenStops() throws Exception {
        Activity screen = AppRun.students(app.loginAs("ben"));
        position(screen, 40.4100, -3.6950);

        // Thirty seconds of looper time reach the upload interval; the reading sent is the one
        // position gave after its own ten-second step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AppRun.waitUntil("the upload", () -> Backend.list("positions").length() == 1);
        AppRun.idleFor(300);
        JSONObject sent = Backend.state().getJSONArray("positions").getJSONObject(0);
        // The reading was 40.4100 but is compared as the string 40.41, so the check depends on how
        // the number is stored; speed is 0.0 because the reading never set one.
        assertEquals("40.41", sent.getString("latitude"));
        assertEquals("101", sent.getString("idroute"));
        assertEquals("0.0", sent.getString("speed"));
        // The bus at index 1 of buses, which MenuTest also ties to ben, carries the uploaded
        // latitude as well as the positions list.
        assertEquals("40.41", Backend.state().getJSONArray("buses").getJSONObject(1).getString("latitude"));

        // After pausing and stopping the activity, ninety more seconds, three upload intervals,
        // must leave the count at one.
        app.controller(screen).pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        AppRun.idleFor(500);
        assertEquals(1, Backend.state().getJSONArray("positions").length());
    }

    @Test
    public void positionIsUploadedOnlyOnceTheRouteHasLoaded() throws Exception {
        Activity screen = app.loginOffline("ben");
        position(screen, 40.4100, -3.6950);
        // Thirty seconds pass before the route has loaded; the final wait expecting exactly one
        // record shows this interval added none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        app.online();
        // Once online, tapping the info bar loads the route, and the next thirty seconds produce
        // the single upload.
        screen.findViewById(R.id.infoTv).performClick();
        AppRun.students(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AppRun.waitUntil("the upload", () -> Backend.list("positions").length() == 1);
    }

    @Test
    public void confirmsMadeOfflineAreQueuedAndSentInOrderOnceOnline() throws Exception {
        Activity screen = AppRun.students(app.loginAs("ben"));
        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active NetworkInfo is kept so the same object can be restored later; setting it to
        // null makes the app see no connection.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Row 0 of the first pager page is marked down, so the confirm made while offline has a
        // student entry to queue.
        AppRun.row(screen, 0).findViewById(R.id.downLayout).performClick();
        screen.findViewById(R.id.confirmIv).performClick();
        AppRun.waitUntil("the offline message", () -> screen.findViewById(R.id.infoTv).getVisibility() == View.VISIBLE);
        // The down mark stays visible and nothing reaches statusUpdates while there is no
        // connection.
        assertEquals(View.VISIBLE, AppRun.row(screen, 0).findViewById(R.id.downCheckIv).getVisibility());
        assertEquals(0, updates().length());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Back online, the pager moves one page right, and row 1 there is marked down before a
        // second confirm.
        screen.findViewById(R.id.pagerRightIv).performClick();
        AppRun.row(screen, 1).findViewById(R.id.downLayout).performClick();
        screen.findViewById(R.id.confirmIv).performClick();

        AppRun.waitUntil("both confirms", () -> updates().length() == 2);
        // The first record is 1011, the confirm made offline, and the second is 1010, the later
        // one, even though 1010 is the lower id.
        assertEquals("1011", updates().getJSONObject(0).getString("idstop"));
        assertEquals("1010", updates().getJSONObject(1).getString("idstop"));
        assertEquals("[{\"idstudent\":4,\"status\":\"down\"}]", updates().getJSONObject(1).getJSONArray("students").toString());
    }

    @Test
    public void confirmWithGpsDisabledShowsTheDialogAndSendsNothing() throws Exception {
        Activity screen = AppRun.students(app.loginAs("ben"));
        LocationManager locations = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is switched off and the network stays up, so the empty update list
        // comes from the GPS check alone.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        screen.findViewById(R.id.confirmIv).performClick();

        assertEquals("GPS disabled. This app needs GPS enabled. Please turn it ON.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        AppRun.idleFor(500);
        assertEquals(0, updates().length());
    }

    /**
     * carla is assigned bus 3 on the Inbound route 100 at login, which confirms its first stop
     * (1000); returns her screen once it has reloaded.
     */
    private Activity carlaPastHerFirstStop() {
        Activity screen = AppRun.students(app.loginAs("carla"));
        // Two waits: first the automatic confirm of stop 1000 that the login triggers, then the
        // reload that shows 1000 as the current verified stop.
        AppRun.waitUntil("the first stop confirmed", () -> updates().length() == 1);
        AppRun.waitUntil("the reload", () -> "1000".equals(text(screen, R.id.currentVerifiedIdStopTv)));
        return screen;
    }

    /** Ten seconds on, the device reports a new fix of the GPS provider. */
    private static void position(Activity screen, double latitude, double longitude) {
        // Advancing ten seconds before each reading spaces consecutive readings in time and lets
        // timed work in the app run between them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // A 5 metre accuracy with current wall-clock and elapsed-realtime timestamps makes the
        // reading look precise and recent to any check on those fields.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locations = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix);
        // A short idle delivers the simulated update to the app's listeners before the caller
        // asserts.
        AppRun.idleFor(100);
    }

    private static JSONArray updates() {
        // Called anew on every check, so a waitUntil condition sees entries added since the last
        // poll.
        return Backend.list("statusUpdates");
    }

    private static String text(Activity screen, int id) {
        // Casts the view to TextView and reads it whatever its visibility, unlike MenuTest's
        // helper of the same name.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
