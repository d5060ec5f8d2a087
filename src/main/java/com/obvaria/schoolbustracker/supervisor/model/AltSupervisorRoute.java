/*
 * Summarises a route with its id, name, type and colour, plus the name and time of its first stop,
 * all kept as strings exactly as given. The six strings are written into a Parcel and read back in
 * the same order so the object can be passed between Android components.
 */
package com.obvaria.schoolbustracker.supervisor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AltSupervisorRoute implements Parcelable {

    private final String idRoute;
    private final String route;
    private final String type;
    private final String color;
    /**
     * Only the first stop's name and time are held here, with no stop list, unlike the route type
     * that carries its full list of stops.
     */
    private final String firstStopName;
    private final String firstStopTime;

    public AltSupervisorRoute(String idRoute, String route, String type, String color, String firstStopName, String firstStopTime) {
        this.idRoute = idRoute;
        this.route = route;
        this.type = type;
        this.color = color;
        this.firstStopName = firstStopName;
        this.firstStopTime = firstStopTime;
    }

    public String getIdRoute() {
        return idRoute;
    }

    public String getRoute() {
        return route;
    }

    public String getColor() {
        return color;
    }

    public String getFirstStopName() {
        return firstStopName;
    }

    public String getFirstStopTime() {
        return firstStopTime;
    }

    // ==================== Parcelable ====================
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // All six fields are strings, so swapping two writes would not fail. It would instead put
        // one value into another field when the object is read back.
        dest.writeString(idRoute);
        dest.writeString(route);
        dest.writeString(type);
        dest.writeString(color);
        dest.writeString(firstStopName);
        dest.writeString(firstStopTime);
    }

    protected AltSupervisorRoute(Parcel in) {
        idRoute = in.readString();
        route = in.readString();
        type = in.readString();
        color = in.readString();
        firstStopName = in.readString();
        firstStopTime = in.readString();
    }

    public static final Creator<AltSupervisorRoute> CREATOR = new Creator<AltSupervisorRoute>() {
        @Override
        public AltSupervisorRoute createFromParcel(Parcel in) { return new AltSupervisorRoute(in); }
        @Override
        public AltSupervisorRoute[] newArray(int size) { return new AltSupervisorRoute[size]; }
    };
}
