/*
 * Pairs the id of the last verified stop with the list of students on a route. It flattens both
 * into a Parcel: the id as a string, then the students through the student type's own Parcelable
 * code.
 */
package com.obvaria.schoolbustracker.supervisor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class AltSupRouteStudents implements Parcelable {

    private final String idStopLastVerified;
    private final List<AltSupStudent> students;

    public AltSupRouteStudents(String idStopLastVerified, List<AltSupStudent> students) {
        this.idStopLastVerified = idStopLastVerified;
        // The caller's list is stored as given, with no copy and no null check.
        this.students = students;
    }

    public String getIdStopLastVerified() {
        return idStopLastVerified;
    }

    public List<AltSupStudent> getStudents() {
        return students;
    }

    // ==================== Parcelable ====================
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idStopLastVerified);
        // The student list comes after the string, matching the read order in the Parcel
        // constructor. A null list comes back as null through createTypedArrayList.
        dest.writeTypedList(students);
    }

    protected AltSupRouteStudents(Parcel in) {
        idStopLastVerified = in.readString();
        students = in.createTypedArrayList(AltSupStudent.CREATOR);
    }

    public static final Creator<AltSupRouteStudents> CREATOR = new Creator<AltSupRouteStudents>() {
        @Override
        public AltSupRouteStudents createFromParcel(Parcel in) { return new AltSupRouteStudents(in); }
        @Override
        public AltSupRouteStudents[] newArray(int size) { return new AltSupRouteStudents[size]; }
    };
}
