/*
 * Bundles a list of routes and a list of buses into one Parcelable. The routes are written first
 * and the buses second, each through its element type's CREATOR.
 */
package com.obvaria.schoolbustracker.supervisor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class AltSupervisorRoutesBuses implements Parcelable {

    private final List<AltSupervisorRoute> routes;
    private final List<AltSupervisorBus> buses;

    /**
     * Both lists are kept as the caller passed them, without copying or null checks.
     */
    public AltSupervisorRoutesBuses(List<AltSupervisorRoute> routes, List<AltSupervisorBus> buses) {
        this.routes = routes;
        this.buses = buses;
    }

    public List<AltSupervisorRoute> getRoutes() {
        return routes;
    }

    public List<AltSupervisorBus> getBuses() {
        return buses;
    }

    // ==================== Parcelable ====================
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(routes);
        dest.writeTypedList(buses);
    }

    protected AltSupervisorRoutesBuses(Parcel in) {
        // The read order mirrors the write order. A list written as null comes back as null, and
        // an empty list comes back as a new empty ArrayList.
        routes = in.createTypedArrayList(AltSupervisorRoute.CREATOR);
        buses = in.createTypedArrayList(AltSupervisorBus.CREATOR);
    }

    public static final Creator<AltSupervisorRoutesBuses> CREATOR = new Creator<AltSupervisorRoutesBuses>() {
        @Override
        public AltSupervisorRoutesBuses createFromParcel(Parcel in) { return new AltSupervisorRoutesBuses(in); }
        @Override
        public AltSupervisorRoutesBuses[] newArray(int size) { return new AltSupervisorRoutesBuses[size]; }
    };
}
