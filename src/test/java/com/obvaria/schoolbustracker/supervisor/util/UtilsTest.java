/*
 * Checks the Utils parsers and formatters the screens rely on. It covers the departure time turned
 * into a twelve-hour clock, the sorting applied when routes, buses and stops are read from JSON,
 * and how login JSON treats empty ids and a missing key. The helpers build minimal JSON objects
 * carrying every key the parsers read, varying only the field under test.
 */
package com.obvaria.schoolbustracker.supervisor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obvaria.schoolbustracker.supervisor.model.AltSupRouteStop;
import com.obvaria.schoolbustracker.supervisor.model.AltSupervisorRoutesBuses;
import com.obvaria.schoolbustracker.supervisor.model.Login;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The parsing and formatting rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void departureTimeIsShownOnATwelveHourClock() {
        assertEquals("8:05 AM", Utils.formateaHoraSalida("08:05:00"));
        assertEquals("5:30 PM", Utils.formateaHoraSalida("17:30:00"));
        assertEquals("12:00 PM", Utils.formateaHoraSalida("12:00:00"));
        assertEquals("12:15 AM", Utils.formateaHoraSalida("00:15:00"));
        assertEquals("17:30", Utils.formateaHoraSalida("17:30"));
        assertNull(Utils.formateaHoraSalida(null));
    }

    @Test
    public void routesComeInDepartureOrderBusesByNameAndStopsByWeight() throws Exception {
        // Route 2 leaves at 07:40, before route 1 at 16:30, so it comes first. "Bus 1" sorts
        // before "Bus 2" by name.
        AltSupervisorRoutesBuses list = Utils.getAltSupervisorRoutesBusesFromJson("{\"routes\":["
                + route("1", "16:30:00") + "," + route("2", "07:40:00") + "],\"buses\":["
                + bus("Bus 2") + "," + bus("Bus 1") + "]}");
        assertEquals("2", list.getRoutes().get(0).getIdRoute());
        assertEquals("Bus 1", list.getBuses().get(0).getBus());
        // An empty route list with no buses key gives null rather than an empty object.
        assertNull(Utils.getAltSupervisorRoutesBusesFromJson("{\"routes\":[]}"));

        // Stop 7 has weight 1 and stop 9 has weight 3, so 7 comes first although it is listed
        // second.
        List<AltSupRouteStop> stops = Utils.getAltSupRouteStopListFromJSONArray(new JSONArray("[" + stop("9", 3) + "," + stop("7", 1) + "]"));
        assertEquals("7", stops.get(0).getIdStop());
    }

    @Test
    public void loginTurnsEmptyAndNullIdsIntoNoneAndNeedsEveryKey() {
        // idbus is empty, idroute is JSON null and idbusauto is the string "null"; all three read
        // back as null ids.
        String json = "{\"iduserapp\":\"10\",\"schools\":[{\"idschool\":\"1\",\"school\":\"S\",\"logo\":\"\",\"address\":\"\","
                + "\"latitude\":\"0\",\"longitude\":\"0\"}],\"idpermission\":\"3\",\"permission\":\"supervisor\",\"token\":\"t\","
                + "\"idbus\":\"\",\"idroute\":null,\"school_type\":\"school\",\"idbusauto\":\"null\",\"idrouteauto\":\"\",\"route_type\":\"\"}";
        Login login = Utils.getLoginFromJson(json);
        assertNull(login.getIdBus());
        assertNull(login.getIdRoute());
        assertNull(login.getIdbusauto());
        assertEquals("1", login.getSchools().get(0).getIdSchool());

        // Dropping only the token key makes the whole parse return null.
        assertNull(Utils.getLoginFromJson(json.replace("\"token\":\"t\",", "")));
    }

    private static String route(String id, String time) {
        return "{\"idroute\":\"" + id + "\",\"route\":\"R\",\"type\":\"Inbound\",\"color\":\"#000000\","
                + "\"first_stop_name\":\"A\",\"first_stop_time\":\"" + time + "\"}";
    }

    private static String bus(String name) {
        return "{\"idbus\":\"1\",\"bus\":\"" + name + "\",\"latitude\":\"0\",\"longitude\":\"0\",\"idroute_now\":\"\","
                + "\"idstop_last_verified\":\"\",\"seats\":10,\"iduserapp\":\"\",\"iddriver\":\"\"}";
    }

    private static String stop(String id, int weight) {
        return "{\"idstop\":\"" + id + "\",\"stop\":\"S\",\"address\":\"\",\"latitude\":\"0\",\"longitude\":\"0\","
                + "\"expected_time\":\"\",\"stop_weight\":" + weight + ",\"stop_radius\":0}";
    }
}
