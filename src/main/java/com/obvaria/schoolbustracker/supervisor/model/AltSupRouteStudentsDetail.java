/*
 * Gathers a route with its stops, the assigned bus, a journey id, the last verified stop id and
 * the student list into one Parcelable. When the object is built from raw values, the last
 * verified stop id passes through Utils.parseNullableJsonStringValue once. The Parcel path stores
 * and restores that already processed string unchanged. The nested route and bus objects are
 * written together with their class so the other side can rebuild them.
 */
package com.obvaria.schoolbustracker.supervisor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvaria.schoolbustracker.supervisor.util.Utils;

import java.util.List;

public class AltSupRouteStudentsDetail implements Parcelable {

    private final AltSupRoute route;
    private final AltSupBus bus;
    private final String idStopLastVerified;
    private final String idJourney;
    private final List<AltSupStudent> students;

    public AltSupRouteStudentsDetail(AltSupRoute route, AltSupBus bus, String idStopLastVerified, String idJourney, List<AltSupStudent> students) {
        this.route = route;
        this.bus = bus;
        // Only this field goes through the helper; idJourney and the other arguments are stored
        // exactly as received.
        this.idStopLastVerified = Utils.parseNullableJsonStringValue(idStopLastVerified, true);
        this.idJourney = idJourney;
        this.students = students;
    }

    public AltSupRoute getRoute() {
        return route;
    }

    public AltSupBus getBus() {
        return bus;
    }

    public String getIdStopLastVerified() {
        return idStopLastVerified;
    }

    public String getIdJourney() {
        return idJourney;
    }

    public List<AltSupStudent> getStudents() {
        return students;
    }

    // ==================== Parcelable ====================
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records the class of each nested object before its contents. That is why
        // the reader supplies a class loader that can find the class.
        dest.writeParcelable(route, flags);
        dest.writeParcelable(bus, flags);
        dest.writeString(idStopLastVerified);
        dest.writeString(idJourney);
        dest.writeTypedList(students);
    }

    protected AltSupRouteStudentsDetail(Parcel in) {
        route = in.readParcelable(AltSupRoute.class.getClassLoader());
        bus = in.readParcelable(AltSupBus.class.getClassLoader());
        idStopLastVerified = in.readString();
        idJourney = in.readString();
        students = in.createTypedArrayList(AltSupStudent.CREATOR);
    }

    public static final Creator<AltSupRouteStudentsDetail> CREATOR = new Creator<AltSupRouteStudentsDetail>() {
        @Override
        public AltSupRouteStudentsDetail createFromParcel(Parcel in) { return new AltSupRouteStudentsDetail(in); }
        @Override
        public AltSupRouteStudentsDetail[] newArray(int size) { return new AltSupRouteStudentsDetail[size]; }
    };
}
