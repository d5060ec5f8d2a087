/*
 * Converts backend JSON into the supervisor model objects (login with schools, notifications,
 * routes and buses, route detail with stops and students), keeps session state, and offers small
 * helpers for connectivity, GPS, time display, backend URLs, drawable tinting and the crash-report
 * user. The session state is a token, the ci_session cookie, the raw login JSON, the selected
 * school id and the school type. Each lives in a static field backed by default SharedPreferences,
 * and the getters reread preferences lazily when the field is null. After a successful login,
 * setLoginInfo must run so that getCurrentLogin can rebuild the login after a restart, because the
 * login is only restored when both the stored JSON and the stored cookie come back. invalideLogin
 * reverses this by clearing the token, cookie, login, school id and crash-report user, but not the
 * school type. The list parsers drop elements that fail with JSONException and keep the rest,
 * while a missing top-level key fails the whole object.
 */
package com.obvaria.schoolbustracker.supervisor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.obvaria.schoolbustracker.supervisor.model.AltSupBus;
import com.obvaria.schoolbustracker.supervisor.model.AltSupRoute;
import com.obvaria.schoolbustracker.supervisor.model.AltSupRouteStop;
import com.obvaria.schoolbustracker.supervisor.model.AltSupRouteStudents;
import com.obvaria.schoolbustracker.supervisor.model.AltSupRouteStudentsDetail;
import com.obvaria.schoolbustracker.supervisor.model.AltSupStudent;
import com.obvaria.schoolbustracker.supervisor.model.AltSupervisorBus;
import com.obvaria.schoolbustracker.supervisor.model.AltSupervisorRoute;
import com.obvaria.schoolbustracker.supervisor.model.AltSupervisorRoutesBuses;
import com.obvaria.schoolbustracker.supervisor.model.Login;
import com.obvaria.schoolbustracker.supervisor.model.Notification;
import com.obvaria.schoolbustracker.supervisor.model.School;
import com.google.gson.Gson;

import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase de utilidades para cargar y salvar preferencias
 */
public class Utils {
    /**
     * Uses the year-month-day pattern with Locale.US, so the digits and separators do not change
     * with the device locale.
     */
    public static final SimpleDateFormat DB_DATE_SHORT_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * In-memory copy of the preference key C_I_S. Null means either not loaded yet or cleared, and
     * getCurrentIdSchool then reads preferences again.
     */
    private static String currentIDSchool;
    /**
     * In-memory copy of the preference key S_TOKEN, filled lazily by getCurrentToken and cleared
     * by invalideLogin.
     */
    private static String currentSessionToken;
    /**
     * In-memory copy of the ci_session cookie, whose attributes are persisted under the S_C_* keys
     * and rebuilt by restoreSessionCookie.
     */
    private static Cookie currentCookie;
    /**
     * Assigned from preferences only when getCurrentLogin can parse the stored JSON and also
     * restore a session cookie.
     */
    private static Login currentLogin; // Se reconstruye desde C_L_JSON

    /**
     * In-memory copy of the preference key SCHOOL_TYPE. Once read, it becomes "" rather than null
     * when nothing was stored, so preferences are not read again.
     */
    private static String currentSchoolType;

    /**
     * Every member is static, so no instance is needed.
     */
    private Utils() {
    }

    /**
     * Reports whether the GPS provider is switched on in the device settings. It does not check
     * whether a location fix exists.
     */
    public static boolean isGpsEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * org.json returns the text "null" when getString reads a JSON null, so this maps that text
     * back to a real null. For example, "null" becomes null, "" becomes null only when isEmptyNull
     * is true, and "abc" is returned unchanged.
     */
    public static String parseNullableJsonStringValue(String value, boolean isEmptyNull) {
        return (value == null || value.equals("null") || (isEmptyNull && value.equals(""))) ? null : value;
    }

    /**
     * Returns null for null input and for text that does not parse, such as the "" default that
     * getCurrentLogin passes when nothing is stored; the parse error is only logged.
     */
    public static Login getLoginFromJson(String json) {
        Login loggedUser = null;

        if (json != null) {
            try {
                loggedUser = Utils.getLoginFromJSONObject(new JSONObject(json));
            } catch (JSONException jex) {
                Log.e("Utils", "Error parseando JSON a Login", jex);
            }
        }

        return loggedUser;
    }

    /**
     * Every scalar key is required, and a missing key throws JSONException to the caller.
     * Android's getString coerces numbers, so an id sent as 42 comes back as "42".
     */
    public static Login getLoginFromJSONObject(JSONObject userJson) throws JSONException {
        String iduserapp = userJson.getString("iduserapp");
        // Schools are parsed leniently, so one malformed school is dropped while the login itself
        // still succeeds.
        List<School> schools = getSchoolListFromJSONArray(userJson.getJSONArray("schools"));
        String idpermission = userJson.getString("idpermission");
        String permission = userJson.getString("permission");
        String token = userJson.getString("token");
        String idbus = userJson.getString("idbus");
        String idroute = userJson.getString("idroute");
        String schoolType = userJson.getString("school_type");
        String idbusauto = userJson.getString("idbusauto");
        String idrouteauto = userJson.getString("idrouteauto");
        String routeType = userJson.getString("route_type");

        return new Login(iduserapp, schools, idpermission, permission, token, idbus, idroute, schoolType, idbusauto, idrouteauto, routeType);
    }

    /**
     * An element that fails to parse is skipped, and the others are kept. The comparator always
     * returns 0, and since Collections.sort is stable, the JSON order is kept.
     */
    public static List<School> getSchoolListFromJSONArray(JSONArray schoolsJson) {
        List<School> schools = new ArrayList<>();

        for (int i = 0; i < schoolsJson.length(); i++) {
            try {
                schools.add(getSchoolFromJSONObject(schoolsJson.getJSONObject(i)));
            } catch (JSONException jex) {
                Log.e("Utils", "Ha fallado un School", jex);
            }
        }

        Collections.sort(schools, new Comparator<School>() {
            @Override
            public int compare(School lhs, School rhs) {
                return 0; //De momento se mantiene en el orden del JSON
            }
        });

        return schools;
    }

    /**
     * The JSON key "school" supplies the display name, and the coordinates stay as strings.
     */
    private static School getSchoolFromJSONObject(JSONObject schoolJson) throws JSONException {
        String idschool = schoolJson.getString("idschool");
        String name = schoolJson.getString("school");
        String logo = schoolJson.getString("logo");
        String address = schoolJson.getString("address");
        String latitude = schoolJson.getString("latitude");
        String longitude = schoolJson.getString("longitude");

        return new School(idschool, name, logo, address, latitude, longitude);
    }

    /**
     * Returns null when the input is null, is not a JSON object, or lacks the field; only a
     * warning without the stack trace is logged. For example, {"token":"x"} with fieldName "token"
     * gives "x".
     */
    public static String getStringFieldFromJson(String jsonString, String fieldName) {
        String fieldValue = null;

        if (jsonString != null) {
            try {
                fieldValue = new JSONObject(jsonString).getString(fieldName);
            } catch (JSONException jex) {
                Log.w("Utils", "Error buscando '" + fieldName + "' en JSON");
            }
        }

        return fieldValue;
    }

    /**
     * Null input or a top-level array that does not parse gives an empty list, never null, and a
     * single malformed notification is dropped while the rest are kept.
     */
    public static List<Notification> getNotificationsFromJson(String json) {
        List<Notification> notifications = new ArrayList<>();

        if (json != null) {
            try {
                JSONArray eventsArrayJson = new JSONArray(json);

                for (int i = 0; i < eventsArrayJson.length(); i++) {
                    try {
                        notifications.add(getNotificationFromJSONObject(eventsArrayJson.getJSONObject(i)));
                    } catch (JSONException jex) {
                        Log.e("Utils", "Error parseando JSON de una Notification", jex);
                    }
                }
            } catch (JSONException jex) {
                Log.e("Utils", "Error parseando JSON de Notifications", jex);
                // Resets the result so the caller always gets an empty list after a top-level
                // parse failure.
                notifications = new ArrayList<>();
            }
        }

        // The dates are compared as strings, which follows time order only when every created
        // value has the same fixed-width, most-significant-first format.
        Collections.sort(notifications, new Comparator<Notification>() {
            @Override
            public int compare(Notification lEvent, Notification rEvent) {
                // Ordeno por Created. Lo + nuevo arriba
                return rEvent.getCreated().compareTo(lEvent.getCreated());
            }
        });

        return notifications;
    }

    /**
     * All five keys are required, and a missing one makes the list parser drop this notification.
     */
    private static Notification getNotificationFromJSONObject(JSONObject notificationJson) throws JSONException {
        String idnotifications = notificationJson.getString("idnotifications");
        String title = notificationJson.getString("title");
        String text = notificationJson.getString("text");
        String type = notificationJson.getString("type");
        String created = notificationJson.getString("created");

        return new Notification(idnotifications, title, text, type, created);
    }

    /**
     * Returns null for null input or for any parse failure, including a missing "routes" or
     * "buses" key.
     */
    public static AltSupervisorRoutesBuses getAltSupervisorRoutesBusesFromJson(String json) {
        AltSupervisorRoutesBuses routesBuses = null;

        if (json != null) {
            try {
                routesBuses = Utils.getAltSupervisorRoutesBusesFromJSONObject(new JSONObject(json));
            } catch (JSONException jex) {
                Log.e("Utils", "Error parseando JSON a AltSupervisorRoutesBuses", jex);
            }
        }

        return routesBuses;
    }

    /**
     * Both arrays are required, while bad elements inside them are skipped by the list parsers.
     */
    public static AltSupervisorRoutesBuses getAltSupervisorRoutesBusesFromJSONObject(JSONObject routesBusesJson) throws JSONException {
        List<AltSupervisorRoute> routes = getAltSupervisorRouteListFromJSONArray(routesBusesJson.getJSONArray("routes"));
        List<AltSupervisorBus> buses = getAltSupervisorBusListFromJSONArray(routesBusesJson.getJSONArray("buses"));

        return new AltSupervisorRoutesBuses(routes, buses);
    }

    /**
     * Same failure rule as the school list: a bad element is skipped.
     * Routes are then sorted by first_stop_time as a string, which follows time order only if all
     * values have the same zero-padded format.
     */
    public static List<AltSupervisorRoute> getAltSupervisorRouteListFromJSONArray(JSONArray routesJson) {
        List<AltSupervisorRoute> routes = new ArrayList<>();

        for (int i = 0; i < routesJson.length(); i++) {
            try {
                routes.add(getAltSupervisorRouteFromJSONObject(routesJson.getJSONObject(i)));
            } catch (JSONException jex) {
                Log.e("Utils", "Ha fallado una AltSupervisorRoute", jex);
            }
        }

        Collections.sort(routes, new Comparator<AltSupervisorRoute>() {
            @Override
            public int compare(AltSupervisorRoute lSupervisorRoute, AltSupervisorRoute rSupervisorRoute) {
                return lSupervisorRoute.getFirstStopTime().compareTo(rSupervisorRoute.getFirstStopTime());
            }
        });

        return routes;
    }

    /**
     * All six keys are required. first_stop_time is kept as text and is what the route list is
     * sorted by.
     */
    private static AltSupervisorRoute getAltSupervisorRouteFromJSONObject(JSONObject routeJson) throws JSONException {
        String idroute = routeJson.getString("idroute");
        String route = routeJson.getString("route");
        String type = routeJson.getString("type");
        String color = routeJson.getString("color");
        String firstStopName = routeJson.getString("first_stop_name");
        String firstStopTime = routeJson.getString("first_stop_time");

        return new AltSupervisorRoute(idroute, route, type, color, firstStopName, firstStopTime);
    }

    /**
     * A bad element is skipped. Buses are sorted by name with
     * String.compareTo, which is case-sensitive, so "Bus 10" sorts before "Bus 2".
     */
    public static List<AltSupervisorBus> getAltSupervisorBusListFromJSONArray(JSONArray busesJson) {
        List<AltSupervisorBus> buses = new ArrayList<>();

        for (int i = 0; i < busesJson.length(); i++) {
            try {
                buses.add(getAltSupervisorBusFromJSONObject(busesJson.getJSONObject(i)));
            } catch (JSONException jex) {
                Log.e("Utils", "Ha fallado un AltSupervisorBus", jex);
            }
        }

        Collections.sort(buses, new Comparator<AltSupervisorBus>() {
            @Override
            public int compare(AltSupervisorBus lSupervisorBus, AltSupervisorBus rSupervisorBus) {
                return lSupervisorBus.getBus().compareTo(rSupervisorBus.getBus());
            }
        });

        return buses;
    }

    /**
     * All nine keys are required, and the coordinates and seat count stay as strings.
     */
    private static AltSupervisorBus getAltSupervisorBusFromJSONObject(JSONObject busJson) throws JSONException {
        String idbus = busJson.getString("idbus");
        String bus = busJson.getString("bus");
        String latitude = busJson.getString("latitude");
        String longitude = busJson.getString("longitude");
        String idRouteNow = busJson.getString("idroute_now");
        String idStopLastVerified = busJson.getString("idstop_last_verified");
        String seats = busJson.getString("seats");
        String idUserApp = busJson.getString("iduserapp");
        String idDriver = busJson.getString("iddriver");

        return new AltSupervisorBus(idbus, bus, latitude, longitude, idRouteNow, idStopLastVerified, seats, idUserApp, idDriver);
    }

    /**
     * Returns null for null input or when the key idstop_last_verified or the students array is
     * missing.
     */
    public static AltSupRouteStudents getAltSupRouteStudentsFromJson(String json){
        AltSupRouteStudents altSupRouteStudents= null;

        if (json != null) {
            try {
                altSupRouteStudents = Utils.getAltSupRouteStudentsFromJSONObject(new JSONObject(json));
            } catch (JSONException jex) {
                Log.e("Utils", "Error parseando JSON a AltSupervisorRoutesBuses", jex);
            }
        }
        return altSupRouteStudents;
    }

    /**
     * The idstop_last_verified value is required, and individual malformed students are dropped by
     * the list parser.
     */
    public static AltSupRouteStudents getAltSupRouteStudentsFromJSONObject(JSONObject altSupRouteStudentsJson) throws JSONException {
        String idStopLastVerified = altSupRouteStudentsJson.getString("idstop_last_verified");
        List<AltSupStudent> students = getAltSupStudentListFromJSONArray(altSupRouteStudentsJson.getJSONArray("students"));

        return new AltSupRouteStudents(idStopLastVerified, students);
    }

    /**
     * Returns null for null input or when any required part of the detail fails to parse.
     */
    public static AltSupRouteStudentsDetail getAltSupRouteStudentsDetailFromJson(String json) {
        AltSupRouteStudentsDetail altSupRouteStudentsDetail = null;

        if (json != null) {
            try {
                altSupRouteStudentsDetail = Utils.getAltSupRouteStudentsDetailFromJSONObject(new JSONObject(json));
            } catch (JSONException jex) {
                Log.e("Utils", "Error parseando JSON a AltSupervisorRoutesBuses", jex);
            }
        }
        return altSupRouteStudentsDetail;
    }

    /**
     * A failure in the nested route or bus object fails the whole detail. Only stops and students
     * are parsed element by element with skipping.
     */
    public static AltSupRouteStudentsDetail getAltSupRouteStudentsDetailFromJSONObject(JSONObject altSupRouteStudentsDetailJson) throws JSONException {
        AltSupRoute route = getAltSupRouteFromJSONObject(altSupRouteStudentsDetailJson.getJSONObject("route"));
        AltSupBus bus = getAltSupBusFromJSONObject(altSupRouteStudentsDetailJson.getJSONObject("bus"));
        String idstop_last_verified = altSupRouteStudentsDetailJson.getString("idstop_last_verified");
        String idjourney = altSupRouteStudentsDetailJson.getString("idjourney");
        List<AltSupStudent> students = getAltSupStudentListFromJSONArray(altSupRouteStudentsDetailJson.getJSONArray("students"));

        return new AltSupRouteStudentsDetail(route, bus, idstop_last_verified, idjourney, students);
    }

    /**
     * The stops come back already sorted by weight from the stop list parser.
     */
    private static AltSupRoute getAltSupRouteFromJSONObject(JSONObject routeJson) throws JSONException {
        String idroute = routeJson.getString("idroute");
        String route = routeJson.getString("route");
        String type = routeJson.getString("type");
        String color = routeJson.getString("color");
        List<AltSupRouteStop> stops = getAltSupRouteStopListFromJSONArray(routeJson.getJSONArray("stops"));

        return new AltSupRoute(idroute, route, type, color, stops);
    }

    /**
     * A bad element is skipped. Stops are sorted by ascending stop weight.
     */
    public static List<AltSupRouteStop> getAltSupRouteStopListFromJSONArray(JSONArray routeStopsJson) {
        List<AltSupRouteStop> stops = new ArrayList<>();

        for (int i = 0; i < routeStopsJson.length(); i++) {
            try {
                stops.add(getAltSupRouteStopFromJSONObject(routeStopsJson.getJSONObject(i)));
            } catch (JSONException jex) {
                Log.e("Utils", "Ha fallado un AltSupRouteStop", jex);
            }
        }

        // Subtracting the weights gives a negative, zero or positive result, so weights 3, 1, 2
        // come out as 1, 2, 3.
        Collections.sort(stops, new Comparator<AltSupRouteStop>() {
            @Override
            public int compare(AltSupRouteStop lSupervisorRouteStop, AltSupRouteStop rSupervisorRouteStop) {
                return lSupervisorRouteStop.getStopWeight() - rSupervisorRouteStop.getStopWeight();
            }
        });
        return stops;
    }

    /**
     * stop_weight is passed in as text, and the comparator in the stop list relies on the model's
     * getStopWeight to turn it into a number.
     */
    public static AltSupRouteStop getAltSupRouteStopFromJSONObject(JSONObject routeStopJson) throws JSONException {
        String idstop = routeStopJson.getString("idstop");
        String stop = routeStopJson.getString("stop");
        String address = routeStopJson.getString("address");
        String latitude = routeStopJson.getString("latitude");
        String longitude = routeStopJson.getString("longitude");
        String expectedTime = routeStopJson.getString("expected_time");
        String stopWeight = routeStopJson.getString("stop_weight");
        String stopRadius = routeStopJson.getString("stop_radius");

        return new AltSupRouteStop(idstop, stop, address, latitude, longitude, expectedTime, stopWeight, stopRadius);
    }

    /**
     * Reads only the id and name, which is all the route-detail bus needs.
     */
    private static AltSupBus getAltSupBusFromJSONObject(JSONObject busJson) throws JSONException {
        String idbus = busJson.getString("idbus");
        String bus = busJson.getString("bus");
        return new AltSupBus(idbus, bus);
    }
    /**
     * A bad element is skipped. The comparator always returns 0, so the
     * stable sort keeps the JSON order.
     */
    public static List<AltSupStudent> getAltSupStudentListFromJSONArray(JSONArray studentsJson) {
        List<AltSupStudent> altStudents = new ArrayList<>();

        for (int i = 0; i < studentsJson.length(); i++) {
            try {
                altStudents.add(getAltSupStudentFromJSONObject(studentsJson.getJSONObject(i)));
            } catch (JSONException jex) {
                Log.e("Utils", "Ha fallado un AltSupStudent", jex);
            }
        }

        Collections.sort(altStudents, new Comparator<AltSupStudent>() {
            @Override
            public int compare(AltSupStudent lSupervisorStudent, AltSupStudent rSupervisorStudent) {
                return 0;
            }
        });
        return altStudents;
    }

    /**
     * Every text key is required. The finger value is JSON text decoded by Gson into a byte array,
     * so "[1,2,3]" gives three bytes and the text "null" gives a null array. Gson reports
     * malformed finger text with its own unchecked exception, which the JSONException handlers in
     * the list parser do not catch.
     */
    public static AltSupStudent getAltSupStudentFromJSONObject(JSONObject studentJson) throws JSONException {
        String idstudent = studentJson.getString("idstudent");
        String name = studentJson.getString("name");
        String surname1 = studentJson.getString("surname1");
        String surname2 = studentJson.getString("surname2");
        String idschool = studentJson.getString("idschool");
        String nfc = studentJson.getString("nfc");
        String school = studentJson.getString("school");
        String idStopUp = studentJson.getString("idStopUp");
        String idStopDown = studentJson.getString("idStopDown");
        String status = studentJson.getString("status");
        String statusBus = studentJson.getString("status_bus");
        String stopUp = studentJson.getString("stop_up");
        String stopDown = studentJson.getString("stop_down");
        String fingerString = studentJson.getString("finger");
        Gson gson = new Gson();
        // Creates a new Gson instance for each student.
        byte[] finger = gson.fromJson(fingerString, byte[].class);

        return new AltSupStudent(idstudent, name, surname1, surname2, idschool, nfc, school, idStopUp, idStopDown, status, statusBus,stopUp,stopDown, finger);
    }

    /**
     * Turns 24-hour "HH:mm:ss" text into 12-hour text. For example, "08:05:00" becomes "8:05 AM",
     * because the hour goes through parseInt, which drops the leading zero, while the minute is
     * copied as typed. Null comes back as null.
     */
    public static String formateaHoraSalida (String timeH24){
        String timeH12 = null;
        if (timeH24 != null){
            StringTokenizer timeTokenizer = new StringTokenizer(timeH24,":");
            // Only input with exactly three colon-separated parts is converted. "07:45" has two
            // parts and is returned unchanged, and an hour that is not a number makes parseInt
            // throw NumberFormatException.
            if (timeTokenizer.countTokens() == 3){
                String hour = timeTokenizer.nextElement().toString();
                String minute = timeTokenizer.nextElement().toString();
                // Los segundos se descartan
                timeTokenizer.nextElement();
                // Hours 13 to 23 lose 12 and become PM, so "17:30:00" gives "5:30 PM". Hour 12
                // stays 12 and is PM. Hour 0 becomes 12 and is AM, so "00:15:00" gives "12:15 AM".
                if (Integer.parseInt(hour)>12){
                    timeH12= Integer.toString(Integer.parseInt(hour)-12)+":"+minute+" PM";
                }
                else if (Integer.parseInt(hour)==12){
                    timeH12= Integer.toString(Integer.parseInt(hour))+":"+minute+" PM";
                }
                else if (Integer.parseInt(hour)==0){
                    timeH12= "12:"+minute+" AM";
                }
                else{
                    timeH12= Integer.toString(Integer.parseInt(hour))+":"+minute+" AM";
                }
            }
            else {
                timeH12=timeH24;
            }
        }
        else {
            timeH12=timeH24;
        }

        return timeH12;
    }
    /**
     * Gives true only when there is an active network that is both available and connected. With
     * no active network, the result stays false.
     */
    public static boolean networkAvailable(Context context) {
        boolean network = false;
        ConnectivityManager connectivity = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
        if (netInfo != null) {
            network = netInfo.isAvailable();
            network &= netInfo.isConnected();
        }

        return network;
    }

    /**
     * Looks for the cookie named ci_session and persists each of its attributes under the S_C_*
     * keys, then updates the cached cookie. If several cookies share that name, the last one wins
     * both in preferences and in memory. A null list or no match removes all S_C_* keys and
     * returns false.
     */
    private static boolean searchAndSetCurrentSessionCookie(Context context, List<Cookie> cookies) {
        boolean sessionCookieOk;
        SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        Cookie sessionCookie = null;

        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // Logs every cookie name at debug level, whether or not it matches.
                Log.d("Utils", cookie.getName());

                if ("ci_session".equals(cookie.getName())) {
                    sessionCookie = cookie;

                    sharedPreferencesEditor.putString("S_C_NAME", cookie.getName());
                    sharedPreferencesEditor.putString("S_C_VALUE", cookie.getValue());
                    sharedPreferencesEditor.putString("S_C_COMMENT", cookie.getComment());
                    sharedPreferencesEditor.putString("S_C_DOMAIN", cookie.getDomain());
                    // A session cookie has no expiry date; -1 stores it as never set.
                    sharedPreferencesEditor.putLong("S_C_EXPIRY_DATE", cookie.getExpiryDate() != null ? cookie.getExpiryDate().getTime() : -1);
                    sharedPreferencesEditor.putString("S_C_PATH", cookie.getPath());
                    sharedPreferencesEditor.putInt("S_C_VERSION", cookie.getVersion());
                }
            }
        }

        // With no session cookie, the stored attributes are removed so that restoreSessionCookie
        // finds no name and getCurrentCookie returns null.
        if (sessionCookie == null) {
            sessionCookieOk = false;
            currentCookie = null;

            sharedPreferencesEditor.remove("S_C_NAME");
            sharedPreferencesEditor.remove("S_C_VALUE");
            sharedPreferencesEditor.remove("S_C_COMMENT");
            sharedPreferencesEditor.remove("S_C_DOMAIN");
            sharedPreferencesEditor.remove("S_C_EXPIRY_DATE");
            sharedPreferencesEditor.remove("S_C_PATH");
            sharedPreferencesEditor.remove("S_C_VERSION");
        } else {
            sessionCookieOk = true;
            currentCookie = sessionCookie;
        }

        // All puts or removes are handed over in one editor, so the cookie keys change together.
        SharedPreferencesCompat.apply(sharedPreferencesEditor);

        return sessionCookieOk;
    }

    /**
     * Rebuilds the cookie only when both the stored name and value are non-empty; otherwise it
     * returns null. A null attribute written with putString is equivalent to a removal, so it
     * reads back as the "" default and is left unset, just as -1 leaves the expiry date and
     * version unset.
     */
    private static Cookie restoreSessionCookie(Context context) {
        BasicClientCookie restoredCookie = null;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String name = sharedPreferences.getString("S_C_NAME", "");

        if (!"".equals(name)) {
            String value = sharedPreferences.getString("S_C_VALUE", "");
            String comment = sharedPreferences.getString("S_C_COMMENT", "");
            String domain = sharedPreferences.getString("S_C_DOMAIN", "");
            long expiryDate = sharedPreferences.getLong("S_C_EXPIRY_DATE", -1);
            String path = sharedPreferences.getString("S_C_PATH", "");
            int version = sharedPreferences.getInt("S_C_VERSION", -1);

            if (!"".equals(value)) {
                restoredCookie = new BasicClientCookie(name, value);

                if (!"".equals(comment)) {
                    restoredCookie.setComment(comment);
                }

                if (!"".equals(domain)) {
                    restoredCookie.setDomain(domain);
                }

                if (expiryDate != -1) {
                    restoredCookie.setExpiryDate(new Date(expiryDate));
                }

                if (!"".equals(path)) {
                    restoredCookie.setPath(path);
                }

                if (version != -1) {
                    restoredCookie.setVersion(version);
                }
            }
        }

        return restoredCookie;
    }

    /**
     * Null or "" clears both the cached id and the stored key and returns false. Any other value
     * is cached and stored, and true is returned.
     */
    public static boolean setCurrentIdSchool(Context context, String currentIDSchool) {
        boolean result;
        SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        if (currentIDSchool == null || "".equals(currentIDSchool)) {
            result = false;
        } else {
            result = true;
            Utils.currentIDSchool = currentIDSchool;
            sharedPreferencesEditor.putString("C_I_S", currentIDSchool);
        }

        if (!result) {
            Utils.currentIDSchool = null;
            sharedPreferencesEditor.remove("C_I_S");
        }

        SharedPreferencesCompat.apply(sharedPreferencesEditor);

        return result;
    }

    /**
     * Treats a missing key, which reads back as "", as null.
     */
    private static String restoreCurrentIdSchool(Context context) {
        String currentIDSchool = PreferenceManager.getDefaultSharedPreferences(context).getString("C_I_S", "");
        return "".equals(currentIDSchool) ? null : currentIDSchool;
    }

    /**
     * If nothing is stored, the cache stays null, so every later call reads preferences again
     * until an id is set.
     */
    public static String getCurrentIdSchool(Context context) {
        if (currentIDSchool == null) {
            currentIDSchool = restoreCurrentIdSchool(context);
        }

        return currentIDSchool;
    }
    /**
     * A null type is ignored and the previous value is kept. The editor is still applied, with no
     * changes.
     */
    public static void setCurrentSchoolType(Context context, String schoolType) {
        SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (schoolType != null) {
            Utils.currentSchoolType = schoolType;
            sharedPreferencesEditor.putString("SCHOOL_TYPE", schoolType);
        }
        SharedPreferencesCompat.apply(sharedPreferencesEditor);
    }

    /**
     * Returns "" when no type was ever stored and caches that "", so later calls do not read
     * preferences again.
     */
    public static String getCurrentSchoolType(Context context){

        if (currentSchoolType == null){
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            currentSchoolType = sharedPreferences.getString("SCHOOL_TYPE", "");
        }
        return currentSchoolType;
    }
    /**
     * Null or "" clears the cached and stored token and returns false. Any other value is cached,
     * stored, and true is returned.
     */
    private static boolean setCurrentSessionToken(Context context, String currentSessionToken) {
        boolean result;
        SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        if (currentSessionToken == null || "".equals(currentSessionToken)) {
            result = false;
        } else {
            result = true;
            Utils.currentSessionToken = currentSessionToken;
            sharedPreferencesEditor.putString("S_TOKEN", currentSessionToken);
        }

        if (!result) {
            Utils.currentSessionToken = null;
            sharedPreferencesEditor.remove("S_TOKEN");
        }

        SharedPreferencesCompat.apply(sharedPreferencesEditor);

        return result;
    }

    /**
     * A missing S_TOKEN key reads as "" and is reported as null.
     */
    private static String restoreSessionToken(Context context) {
        String currentSessionToken = PreferenceManager.getDefaultSharedPreferences(context).getString("S_TOKEN", "");
        return "".equals(currentSessionToken) ? null : currentSessionToken;
    }

    /**
     * Needs both the object and its JSON text. Only the text is persisted, and getCurrentLogin
     * parses it again after a restart. If either is null, the cache and the stored JSON are
     * cleared.
     */
    private static boolean setCurrentLogin(Context context, Login currentLogin, String currentLoginJson) {
        SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        if (currentLogin == null || currentLoginJson == null) {
            Utils.currentLogin = null;
            sharedPreferencesEditor.remove("C_L_JSON");
        } else {
            Utils.currentLogin = currentLogin;
            sharedPreferencesEditor.putString("C_L_JSON", currentLoginJson);
        }

        SharedPreferencesCompat.apply(sharedPreferencesEditor);

        return false;
    }

    /**
     * Passing null to each setter takes its clearing branch. The school type stored by
     * setCurrentSchoolType is not touched.
     */
    public static void invalideLogin(Context context) {
        setCurrentSessionToken(context, null);
        searchAndSetCurrentSessionCookie(context, null);
        setCurrentLogin(context, null, null);
        setCurrentIdSchool(context, null);
        setCrashlyticsUser(null);
    }

    /**
     * currentLogin must not be null, because its token is read first. If the cookies contain no
     * ci_session, the login is still cached for this process, but after a restart getCurrentLogin
     * will not restore it because the cookie check fails.
     */
    public static void setLoginInfo(Context context, List<Cookie> cookies, Login currentLogin, String currentLoginJson) {
        setCurrentSessionToken(context, currentLogin.getToken());
        searchAndSetCurrentSessionCookie(context, cookies);
        setCurrentLogin(context, currentLogin, currentLoginJson);
        setCrashlyticsUser(currentLogin);
    }

    /**
     * Uses the cache when it is set. Otherwise it parses the stored JSON and also needs a
     * restorable session cookie before caching the result.
     */
    public static Login getCurrentLogin(Context context) {
        if (currentLogin == null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String currentLoginJson = sharedPreferences.getString("C_L_JSON", "");
            Login currentLogin = Utils.getLoginFromJson(currentLoginJson);
            // Besides the check, this call also loads the cookie into its own cache as a side
            // effect.
            Cookie currentSessionCookie = Utils.getCurrentCookie(context);

            if (
                    currentLoginJson != null && !"".equals(currentLoginJson)
                            &&
                            currentLogin != null
                            &&
                            currentSessionCookie != null
                    ) {
                Utils.currentLogin = currentLogin;
            }
        }

        // The login declared inside the if block is out of scope here, so this returns the static
        // field, which stays null unless every condition above held.
        return currentLogin;
    }

    /**
     * Returns null when no token was ever stored, and then reads preferences again on the next
     * call.
     */
    public static String getCurrentToken(Context context) {
        if (currentSessionToken == null) {
            currentSessionToken = restoreSessionToken(context);
        }

        return currentSessionToken;
    }

    /**
     * Returns null when no session cookie is stored, and then tries to restore it again on each
     * call.
     */
    public static Cookie getCurrentCookie(Context context) {
        if (currentCookie == null) {
            currentCookie = restoreSessionCookie(context);
        }

        return currentCookie;
    }
    /**
     * The school id is URL-encoded as UTF-8 before it is put into the path, so "12 A" becomes
     * "12+A". UTF-8 is a charset every Java platform must support, so the unencoded fallback is
     * not expected to run.
     */
    public static String getBackendNotificationsGetUrl(String idSchool) {
        String url;
        try {
            url = String.format("https://panel.transit-service.example/index.php/api/api_rest/notifications/device/android/idschool/%1$s", URLEncoder.encode(idSchool, "utf-8"));
        } catch (UnsupportedEncodingException uex) {
            Log.e("Utils", "Fallo al codificar idSchool para URL", uex);
            url = String.format("https://panel.transit-service.example/index.php/api/api_rest/notifications/device/android/idschool/%1$s", idSchool);
        }

        return url;
    }

    /**
     * Same encoding rule as the notifications URL. This path ends with a slash after the id.
     */
    public static String getBackendbAltRoutesBusesListGetUrl(String idSchool) {
        String url;
        try {
            url = String.format("https://panel.transit-service.example/index.php/api/api_rest/new_routes_buses_list/idschool/%1$s/", URLEncoder.encode(idSchool, "utf-8"));
        } catch (UnsupportedEncodingException uex) {
            Log.e("Utils", "Fallo al codificar idSchool para URL", uex);
            url = String.format("https://panel.transit-service.example/index.php/api/api_rest/new_routes_buses_list/idschool/%1$s/", idSchool);
        }

        return url;
    }

    /**
     * Color.parseColor accepts codes such as "#FF0000" or "#80FF0000" and throws
     * IllegalArgumentException for text it cannot parse.
     */
    @SuppressWarnings("unused")
    public static void setDrawableColorByColorCode(Drawable drawable, String colorCode, boolean mutate) {
        Utils.setDrawableColorByIntColor(drawable, Color.parseColor(colorCode), mutate);
    }

    /**
     * Only ShapeDrawable, GradientDrawable and ColorDrawable are recolored. Any other drawable
     * type is left unchanged without an error.
     */
    public static void setDrawableColorByIntColor(Drawable drawable, int color, boolean mutate) {
        // mutate es recomendable aplicarlo porque sino se cambia el color a todos los objetos
        // que usen la colección de la que hemos obtenido Drawable

        if (mutate) {
            drawable = drawable.mutate();
        }

        if (drawable instanceof ShapeDrawable) {
            // cast to 'ShapeDrawable'
            ShapeDrawable shapeDrawable = (ShapeDrawable) drawable;
            shapeDrawable.getPaint().setColor(color);
        } else if (drawable instanceof GradientDrawable) {
            // cast to 'GradientDrawable'
            GradientDrawable gradientDrawable = (GradientDrawable) drawable;
            gradientDrawable.setColor(color);
        } else if (drawable instanceof ColorDrawable) {
            // alpha value may need to be set again after this call
            ColorDrawable colorDrawable = (ColorDrawable) drawable;
            colorDrawable.setColor(color);
        }
    }

    /**
     * Tags crash reports with the user's idUserApp, or clears the identifier when the login is
     * null, as invalideLogin does.
     */
    public static void setCrashlyticsUser(Login currentLogin) {
        if (currentLogin != null) {
            Crashlytics.setUserIdentifier(currentLogin.getIdUserApp()); //id de la tabla del usuario
        } else {
            Crashlytics.setUserIdentifier(null);
        }
    }
}
