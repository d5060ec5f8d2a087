/*
 * Covers route selection, the screen a supervisor without a bus reaches. It checks how routes are
 * listed in the two filter tabs, the empty-school and failed-load messages, and choosing a bus in
 * the dialog. It also checks the school type carried when the screen starts without extras, and
 * the warning shown and spoken on an automatic end. The routes helper waits for a non-empty
 * adapter, and rows are built from the adapter with getView so their views can be read. The bus
 * dialog is found by its fragment tag.
 */
package com.obvaria.schoolbustracker.supervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvaria.schoolbustracker.supervisor.demo.R;
import com.obvaria.schoolbustracker.supervisor.ui.SupervisorBusesActivity;
import com.obvaria.schoolbustracker.supervisor.ui.SupervisorStudentsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class RouteSelectionTest {

    private final AppRun app = new AppRun();

    @Test
    public void routesAreListedWithDepartureFirstStopAndColourInBothTabs() {
        Activity buses = app.loginAs("ana");
        ListView routes = routes(buses);

        // Row 0 is built straight from the adapter, without being attached to the list, and its
        // text views are read.
        View row = routes.getAdapter().getView(0, null, routes);
        assertEquals("North Morning", text(row, R.id.nameTv));
        assertEquals("7:40 AM", text(row, R.id.salidaTv));
        assertEquals("Oak Street", text(row, R.id.addressTv));
        GradientDrawable circle = (GradientDrawable) ((ImageView) row.findViewById(R.id.circleLogoIv)).getDrawable();
        // The colour is read from the GradientDrawable's colour state list and compared as a full
        // ARGB int, alpha included.
        assertEquals(0xFF1E88E5, circle.getColor().getDefaultColor());
        assertEquals("4:30 PM", text(routes.getAdapter().getView(1, null, routes), R.id.salidaTv));

        buses.findViewById(R.id.filter1Tv).performClick();
        // After switching to the second filter tab, two routes are listed there too.
        assertEquals(2, routes(buses).getAdapter().getCount());
    }

    @Test
    public void schoolWithoutRoutesSaysSo() {
        Activity buses = app.loginAs("finn");

        assertEquals(buses.getString(R.string.alt_route_sel_no_hay_rutas_para_seleccionar), AppRun.info(buses, R.id.infoTv));
    }

    @Test
    public void failedLoadShowsItsMessageAndATapLoadsAgain() {
        Activity buses = app.loginAs("ana");
        // Waiting for the first load keeps it from finishing after connectivity is removed.
        routes(buses);
        ConnectivityManager connectivity = (ConnectivityManager) buses.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        buses.findViewById(R.id.filter0Tv).performClick();

        // The message joins the connection-required text and the retry hint with a full stop and a
        // newline.
        assertEquals(buses.getString(R.string.msg_conexion_internet_requerida) + ".\n" + buses.getString(R.string.msg_pulse_para_reintentar),
                AppRun.info(buses, R.id.infoTv));
        shadowOf(connectivity).setActiveNetworkInfo(online);
        ((ListView) buses.findViewById(R.id.routesLv)).setAdapter(null);
        buses.findViewById(R.id.infoTv).performClick();
        assertEquals(2, routes(buses).getAdapter().getCount());
    }

    @Test
    public void choosingABusAssignsItAndOpensItsStudents() throws Exception {
        Activity buses = app.loginAs("ana");
        ListView routes = routes(buses);
        // The shadow's item click acts as a tap on row 0, which opens the bus dialog.
        shadowOf(routes).performItemClick(0);
        AppRun.waitUntil("the bus dialog", () -> dialog(buses) != null);
        View dialog = dialog(buses).getDialog().findViewById(android.R.id.content);

        Spinner spinner = (Spinner) dialog.findViewById(R.id.busSpinner);
        // The spinner has four entries; accepting with the default selection is refused with a
        // toast.
        assertEquals(4, spinner.getAdapter().getCount());
        dialog.findViewById(R.id.aceptarBtnTv).performClick();
        assertEquals(buses.getString(R.string.alt_sel_bus_dialog_msg_select_please), ShadowToast.getTextOfLatestToast());

        // Entry 1 leads to bus 1, per the extra checked below.
        spinner.setSelection(1);
        dialog.findViewById(R.id.aceptarBtnTv).performClick();
        Activity students = app.follow(buses);
        assertEquals(SupervisorStudentsActivity.class, students.getClass());
        assertEquals("1", students.getIntent().getStringExtra("com.obvaria.schoolbustracker.uk.buckswood.ui.SupervisorStudentsActivity_extra_id_bus"));
        assertEquals("100", students.getIntent().getStringExtra("com.obvaria.schoolbustracker.uk.buckswood.ui.SupervisorStudentsActivity_extra_id_route"));
        assertEquals("school", students.getIntent().getStringExtra("com.obvaria.schoolbustracker.uk.buckswood.ui.NotificationsActivity_extra_school_type"));
        // Index 0 of buses now holds the assigning user's id 10 and route 100 as its current
        // route.
        JSONObject bus = Backend.state().getJSONArray("buses").getJSONObject(0);
        assertEquals("10", bus.getString("iduserapp"));
        assertEquals("100", bus.getString("idroute_now"));
    }

    @Test
    public void routeScreenStartedWithoutExtrasOpensTheStudentsOfTheStoredSchoolType() {
        app.loginAs("ana");
        // Built with no intent extras, so the school type checked below comes from what the
        // earlier login stored.
        Activity buses = Robolectric.buildActivity(SupervisorBusesActivity.class).setup().get();
        shadowOf(routes(buses)).performItemClick(0);
        AppRun.waitUntil("the bus dialog", () -> dialog(buses) != null);
        View dialog = dialog(buses).getDialog().findViewById(android.R.id.content);
        ((Spinner) dialog.findViewById(R.id.busSpinner)).setSelection(1);
        dialog.findViewById(R.id.aceptarBtnTv).performClick();

        Activity students = app.follow(buses);
        assertEquals("school", students.getIntent().getStringExtra("com.obvaria.schoolbustracker.uk.buckswood.ui.NotificationsActivity_extra_school_type"));
    }

    @Test
    public void automaticEndShowsAndSpeaksTheWarning() {
        Activity login = app.loginAs("ana");
        // The AUTOMATIC extra set to 1 makes the screen show the end-of-route warning.
        Intent intent = new Intent(login, SupervisorBusesActivity.class).putExtra("AUTOMATIC", 1);
        Robolectric.buildActivity(SupervisorBusesActivity.class, intent).setup().get();
        // Two seconds of main looper time let the dialog and speech queued at start run before the
        // checks.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);

        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals("Please make sure all students have physically left the bus.",
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // The last TextToSpeech instance created is read, and it must have spoken the same
        // sentence the dialog shows.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("Please make sure all students have physically left the bus.", tts.getLastSpokenText());
    }

    private static ListView routes(Activity buses) {
        ListView routes = (ListView) buses.findViewById(R.id.routesLv);
        // Waits for an adapter with at least one row, so an empty adapter does not count as
        // loaded.
        AppRun.waitUntil("the route list", () -> routes.getAdapter() != null && routes.getAdapter().getCount() > 0);
        return routes;
    }

    private static DialogFragment dialog(Activity buses) {
        // Null until the dialog fragment with this tag has been added.
        return (DialogFragment) ((FragmentActivity) buses).getSupportFragmentManager().findFragmentByTag("SelectBusDialogFragment");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
