/*
 * Checks the students screen as ben, and once as eva. It covers the header, stop pager, student
 * grid and filters after load, marks made by hand, the confirm that posts them, the end of the
 * route on the last stop, the panic button, and reloading after a failed load. Each test logs in
 * through AppRun, drives views by id, and reads back either the grid rows or the JSON arrays in
 * Backend.state() that record what the screen sent. Rows load in the order Leo, Zoe, Ava, and the
 * posted updates tie Leo to id 4 and Ava to id 9.
 */
package com.obvaria.schoolbustracker.supervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.obvaria.schoolbustracker.supervisor.demo.R;
import com.obvaria.schoolbustracker.supervisor.ui.SupervisorBusesActivity;
import com.obvaria.schoolbustracker.supervisor.ui.SupervisorStudentsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** The students screen of ben (Bus 2 on the Outbound route 101: Leo and Zoe up, Ava absent). */
@RunWith(RobolectricTestRunner.class)
public class StudentsScreenTest {

    private final AppRun app = new AppRun();

    @Test
    public void loadShowsHeaderStopsStudentsAndTheFourFilters() {
        Activity screen = AppRun.students(app.loginAs("ben"));

        assertEquals("Bus 2: South Afternoon", ((TextView) screen.findViewById(R.id.headerTitleTv)).getText().toString());
        ViewPager stops = (ViewPager) screen.findViewById(R.id.stopsPager);
        assertEquals(3, stops.getAdapter().getCount());
        // Expects two stop names next to each other, in this order, in the screen's description.
        assertTrue(app.describe(screen).contains("| Hillside School | Pine Avenue |"));
        assertEquals(View.GONE, screen.findViewById(R.id.pagerLeftIv).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pagerRightIv).getVisibility());
        assertEquals("[Park, Leo, Hart Bell, Zoe, Stone, Ava]", names(screen));

        screen.findViewById(R.id.filter1Tv).performClick();
        assertEquals("[Park, Leo, Hart Bell, Zoe]", names(screen));
        screen.findViewById(R.id.filter2Tv).performClick();
        assertEquals("[]", names(screen));
        assertEquals(screen.getString(R.string.sup_stud_no_data_other_filters), ((TextView) screen.findViewById(R.id.noDataTv)).getText().toString());
        screen.findViewById(R.id.filter3Tv).performClick();
        assertEquals("[Stone, Ava]", names(screen));
    }

    @Test
    public void markingByHandChangesTheStatusAndShowsTheStopMessage() {
        Activity screen = AppRun.students(app.loginAs("ben"));

        AppRun.row(screen, 0).findViewById(R.id.downLayout).performClick();
        assertEquals(screen.getString(R.string.sup_stud_tmp_esta_no_es_su_parada), text(AppRun.row(screen, 0), R.id.msgTv));
        assertEquals(View.VISIBLE, AppRun.row(screen, 0).findViewById(R.id.downHandIv).getVisibility());
        AppRun.row(screen, 1).findViewById(R.id.absentLayout).performClick();
        assertEquals(screen.getString(R.string.sup_stud_tmp_pregunta_ausente), text(AppRun.row(screen, 1), R.id.msgTv));
        AppRun.row(screen, 2).findViewById(R.id.upLayout).performClick();
        assertEquals(View.VISIBLE, AppRun.row(screen, 2).findViewById(R.id.upHandIv).getVisibility());
    }

    @Test
    public void confirmingAStopPostsTheChangesOnceAndShowsTheStoredStatuses() throws Exception {
        Activity screen = AppRun.students(app.loginAs("ben"));
        AppRun.row(screen, 0).findViewById(R.id.downLayout).performClick();
        AppRun.row(screen, 1).findViewById(R.id.absentLayout).performClick();
        AppRun.row(screen, 2).findViewById(R.id.upLayout).performClick();

        screen.findViewById(R.id.confirmIv).performClick();
        // The stored statuses come back with the reload and are shown as check icons in place of
        // hand icons.
        AppRun.waitUntil("the reload", () -> AppRun.row(screen, 0).findViewById(R.id.downCheckIv).getVisibility() == View.VISIBLE);
        JSONObject update = Backend.state().getJSONArray("statusUpdates").getJSONObject(0);
        assertEquals("1010", update.getString("idstop"));
        assertEquals("MANUAL", update.getString("type"));
        assertEquals("[{\"idstudent\":4,\"status\":\"down\"},{\"idstudent\":9,\"status\":\"up\"}]", update.getJSONArray("students").toString());
        assertEquals(View.VISIBLE, AppRun.row(screen, 2).findViewById(R.id.upCheckIv).getVisibility());
        assertEquals(View.VISIBLE, AppRun.row(screen, 1).findViewById(R.id.upCheckIv).getVisibility());

        AppRun.row(screen, 1).findViewById(R.id.downLayout).performClick();
        screen.findViewById(R.id.confirmIv).performClick();
        // A fixed idle gives a second post time to arrive before counting, since no answer can be
        // awaited if none is sent.
        AppRun.idleFor(1000);
        assertEquals(1, Backend.state().getJSONArray("statusUpdates").length());
    }

    @Test
    public void confirmThatFailsIsSentAgainWhenTheStopIsConfirmedAgain() throws Exception {
        Activity screen = AppRun.students(app.loginAs("ben"));
        AppRun.row(screen, 0).findViewById(R.id.downLayout).performClick();
        Backend.stop();
        screen.findViewById(R.id.confirmIv).performClick();
        assertEquals(screen.getString(R.string.msg_error_conexion), AppRun.info(screen, R.id.infoTv));

        // the backend is back, without ben's session: its answer shows the confirm reached it
        Backend.reset();
        screen.findViewById(R.id.confirmIv).performClick();
        AppRun.showsInfo(screen, "Your session has expired.\n" + screen.getString(R.string.msg_pulse_para_reintentar));
    }

    @Test
    public void confirmingOnTheLastStopEndsTheRouteAfterTheDialog() throws Exception {
        Activity screen = benOnTheLastStop();
        screen.findViewById(R.id.confirmIv).performClick();
        // The fragment lookup by tag returns null until the dialog is shown, so the wait lasts
        // until it returns one.
        AppRun.waitUntil("the end dialog", () -> dialog(screen, "EndRouteConfirmDialogFragment") != null);
        View dialog = dialog(screen, "EndRouteConfirmDialogFragment").getDialog().findViewById(android.R.id.content);
        assertEquals(screen.getString(R.string.sup_stud_msg_seguro_finalizar_ruta), text(dialog, R.id.messageTv));
        dialog.findViewById(R.id.aceptarBtnTv).performClick();

        assertEquals(SupervisorBusesActivity.class, app.follow(screen).getClass());
        JSONObject state = Backend.state();
        assertEquals(finalStatuses(), state.getJSONArray("statusUpdates").getJSONObject(0).getJSONArray("students").toString());
        assertEquals("1012", state.getJSONArray("statusUpdates").getJSONObject(0).getString("idstop"));
        assertEquals("", state.getJSONArray("buses").getJSONObject(1).getString("iduserapp"));
        assertTrue(state.getJSONArray("journeys").getJSONObject(0).getBoolean("ended"));
    }

    @Test
    public void reachingTheLastStopEndsTheRouteAutomatically() throws Exception {
        Activity screen = benOnTheLastStop();

        Activity buses = app.follow(screen);
        assertEquals(SupervisorBusesActivity.class, buses.getClass());
        assertEquals(1, buses.getIntent().getIntExtra("AUTOMATIC", 0));
        JSONArray updates = Backend.state().getJSONArray("statusUpdates");
        assertEquals(finalStatuses(), updates.getJSONObject(0).getJSONArray("students").toString());
        assertEquals("", Backend.state().getJSONArray("users").getJSONObject(1).getString("idbus"));
    }

    @Test
    public void panicIsPostedWithBusSupervisorAndNoPosition() throws Exception {
        Activity screen = AppRun.students(app.loginAs("ben"));
        screen.findViewById(R.id.menuIv).performClick();
        screen.findViewById(R.id.mapMenuEmercenciaBtnTv).performClick();
        screen.findViewById(R.id.panicMsgOkBtnTv).performClick();

        String sent = screen.getString(R.string.panic_msg_sent_successfully);
        // The success crouton shows that the post got an answer, so the state is read only after
        // it appears.
        AppRun.waitUntil("the panic crouton", () -> app.describe(screen).contains(sent));
        JSONObject panic = Backend.state().getJSONArray("panics").getJSONObject(0);
        assertEquals("2", panic.getString("idbus"));
        assertEquals("11", panic.getString("idsupervisor"));
        assertEquals("0", panic.getString("latitude"));
        assertEquals("0", panic.getString("longitude"));
    }

    @Test
    public void companyRouteShowsTheCounterAndSwitchesToTheList() {
        Activity screen = AppRun.students(app.loginAs("eva"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.countPassengers).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.studentsLv).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.filterLayout).getVisibility());

        screen.findViewById(R.id.btnPassengersList).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.studentsLv).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.countPassengers).getVisibility());
        assertEquals(screen.getString(R.string.passenger_counter), ((TextView) screen.findViewById(R.id.btnPassengersList)).getText().toString());

        // Two taps move from the first of three stops to the last.
        screen.findViewById(R.id.pagerRightIv).performClick();
        screen.findViewById(R.id.pagerRightIv).performClick();
        screen.findViewById(R.id.confirmIv).performClick();
        AppRun.waitUntil("the end dialog", () -> dialog(screen, "EndRouteConfirmDialogFragment") != null);
        assertEquals(screen.getString(R.string.finish_route_company),
                text(dialog(screen, "EndRouteConfirmDialogFragment").getDialog().findViewById(android.R.id.content), R.id.messageTv));
    }

    @Test
    public void failedLoadShowsItsMessageAndATapLoadsAgain() {
        Activity first = app.loginAs("ben");
        ConnectivityManager connectivity = (ConnectivityManager) first.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so it can be restored after the failure. Setting null makes the shadow report no
        // active network.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Intent intent = first.getIntent();
        Activity screen = Robolectric.buildActivity(SupervisorStudentsActivity.class, intent).setup().get();

        assertEquals(screen.getString(R.string.msg_conexion_internet_requerida) + ".\n" + screen.getString(R.string.msg_pulse_para_reintentar),
                AppRun.info(screen, R.id.infoTv));
        shadowOf(connectivity).setActiveNetworkInfo(online);
        screen.findViewById(R.id.infoTv).performClick();
        assertEquals("[Park, Leo, Hart Bell, Zoe, Stone, Ava]", names(AppRun.students(screen)));
    }

    /** ben's screen with the pager moved onto the last stop, which starts the automatic end. */
    private Activity benOnTheLastStop() {
        Activity screen = AppRun.students(app.loginAs("ben"));
        // The pager starts on the first of three stops, so two taps land on the last one.
        screen.findViewById(R.id.pagerRightIv).performClick();
        screen.findViewById(R.id.pagerRightIv).performClick();
        return screen;
    }

    /** What the route end sends: everyone on the bus is set down. */
    private static String finalStatuses() {
        // Ava, id 9 and absent, is not among them.
        return "[{\"idstudent\":4,\"status\":\"down\"},{\"idstudent\":5,\"status\":\"down\"}]";
    }

    private static String names(Activity screen) {
        // Joins each row's shown name, last name first, into "[a, b]"; an empty grid gives "[]".
        StringBuilder names = new StringBuilder();
        GridView grid = (GridView) screen.findViewById(R.id.studentsLv);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.append(i == 0 ? "" : ", ").append(text(AppRun.row(screen, i), R.id.studentNameTv));
        }
        return "[" + names + "]";
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static DialogFragment dialog(Activity screen, String tag) {
        // Returns null while no fragment with the tag is shown. The cast assumes the screen is a
        // FragmentActivity.
        return (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag(tag);
    }
}
