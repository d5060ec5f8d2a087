/*
 * Describes one route (id, name, type, colour) with its ordered list of stops, and moves it across
 * Android component boundaries as a Parcel. The four strings are written first and the stop list
 * last, with each stop flattened by the stop type's own Parcelable code.
 */
package com.obvaria.schoolbustracker.supervisor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class AltSupRoute implements Parcelable {

    private final String idRoute;
    private final String route;
    private final String type;
    private final String color;
    /**
     * Stored as the caller's list object, not a copy, so changes the caller later makes to that
     * list show through getStops.
     */
    private final List<AltSupRouteStop> stops;

    public AltSupRoute(String idRoute, String route, String type, String color, List<AltSupRouteStop> stops) {
        this.idRoute = idRoute;
        this.route = route;
        this.type = type;
        this.color = color;
        this.stops = stops;
    }

    public String getIdRoute() {
        return idRoute;
    }

    public String getRoute() {
        return route;
    }

    public String getType() {
        return type;
    }

    public List<AltSupRouteStop> getStops() {
        return stops;
    }

    // ==================== Parcelable ====================
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idRoute);
        dest.writeString(route);
        dest.writeString(type);
        dest.writeString(color);
        // writeTypedList writes a count and then each stop, and createTypedArrayList turns a null
        // list's marker back into null. The reader takes the list after the four strings, so it
        // must stay in that position.
        dest.writeTypedList(stops);
    }

    protected AltSupRoute(Parcel in) {
        idRoute = in.readString();
        route = in.readString();
        type = in.readString();
        color = in.readString();
        stops = in.createTypedArrayList(AltSupRouteStop.CREATOR);
    }

    public static final Creator<AltSupRoute> CREATOR = new Creator<AltSupRoute>() {
        @Override
        public AltSupRoute createFromParcel(Parcel in) { return new AltSupRoute(in); }
        @Override
        public AltSupRoute[] newArray(int size) { return new AltSupRoute[size]; }
    };
}
