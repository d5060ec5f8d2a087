/*
 * Holds one student's identity, school, boarding and alighting stops, NFC value, status fields and
 * an optional byte array, and carries it across components as a Parcel. The identity and stop
 * fields are final. Status, bus status, the temporary bus status with its source code, and the
 * byte array can be changed after creation through setters. The constructor fills every field
 * except colorIndex and the two temporary ones, which start at 0 or null until set. Every field,
 * including those three, is written to and read back from the Parcel in one fixed order.
 */
package com.obvaria.schoolbustracker.supervisor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvaria.schoolbustracker.supervisor.util.Utils;

public class AltSupStudent implements Parcelable {

    private final String idStudent;
    private final String name;
    private final String surname1;
    private final String surname2;
    private final String idSchool;
    private final String nfc;
    private final String school;
    private final String idStopUp;
    private final String idStopDown;
    private String status;
    private String statusBus;
    private final String stopUp;
    private final String stopDown;
    /**
     * Assigned only in the Parcel constructor, so it stays 0 on objects built from raw values. It
     * is still written and read so that the later Parcel fields keep their positions.
     */
    private int colorIndex;
    private String temporalStatusBus;
    private int temporalStatusBusSource;
    private byte[] finger;

    public AltSupStudent(String idStudent, String name, String surname1, String surname2, String idSchool, String nfc, String school, String idStopUp, String idStopDown, String status, String statusBus, String stopUp, String stopDown, byte[] finger) {
        this.idStudent = idStudent;
        this.name = name;
        this.surname1 = surname1;
        this.surname2 = surname2;
        this.idSchool = idSchool;
        this.nfc = nfc;
        this.school = school;
        this.idStopUp = idStopUp;
        this.idStopDown = idStopDown;
        this.status = status;
        this.statusBus = statusBus;
        // The stop names pass through Utils.parseNullableJsonStringValue, while the stop ids and
        // all the other strings are kept as given.
        this.stopUp = Utils.parseNullableJsonStringValue(stopUp, true);
        this.stopDown = Utils.parseNullableJsonStringValue(stopDown, true);
        this.finger = finger;
    }

    /**
     * Returns the stored array itself, so writing into it changes this student's data.
     */
    public byte[] getFinger() {
        return finger;
    }

    public void setFinger(byte[] finger) {
        this.finger = finger;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusBus(String statusBus) {
        this.statusBus = statusBus;
    }

    // Getters
    public String getIdStudent() { return idStudent; }
    public String getName() { return name; }
    public String getSurname1() { return surname1; }
    public String getSurname2() { return surname2; }
    public String getNfc() { return nfc; }
    public String getIdStopUp() { return idStopUp; }
    public String getIdStopDown() { return idStopDown; }
    public String getStatus() { return status; }
    public String getStatusBus() { return statusBus; }

    public String getTemporalStatusBus() {
        return temporalStatusBus;
    }

    public void setTemporalStatusBus(String temporalStatusBus) {
        this.temporalStatusBus = temporalStatusBus;
    }

    public int getTemporalStatusBusSource() {
        return temporalStatusBusSource;
    }

    public void setTemporalStatusBusSource(int temporalStatusBusSource) {
        this.temporalStatusBusSource = temporalStatusBusSource;
    }


    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idStudent);
        dest.writeString(name);
        dest.writeString(surname1);
        dest.writeString(surname2);
        dest.writeString(idSchool);
        dest.writeString(nfc);
        dest.writeString(school);
        dest.writeString(idStopUp);
        dest.writeString(idStopDown);
        dest.writeString(status);
        dest.writeString(statusBus);
        dest.writeString(stopUp);
        dest.writeString(stopDown);
        dest.writeInt(colorIndex);
        dest.writeString(temporalStatusBus);
        dest.writeInt(temporalStatusBusSource);
        // writeByteArray writes a length and then the bytes, and writes a null array as a marker
        // that createByteArray turns back into null. A student without this data therefore comes
        // back with null.
        dest.writeByteArray(finger);
    }

    protected AltSupStudent(Parcel in) {
        idStudent = in.readString();
        name = in.readString();
        surname1 = in.readString();
        surname2 = in.readString();
        idSchool = in.readString();
        nfc = in.readString();
        school = in.readString();
        idStopUp = in.readString();
        idStopDown = in.readString();
        status = in.readString();
        statusBus = in.readString();
        stopUp = in.readString();
        stopDown = in.readString();
        // Each read must match the type and position of its write. Inserting or reordering a field
        // on one side only shifts every value after it.
        colorIndex = in.readInt();
        temporalStatusBus = in.readString();
        temporalStatusBusSource = in.readInt();
        finger = in.createByteArray();
    }

    public static final Creator<AltSupStudent> CREATOR = new Creator<AltSupStudent>() {
        @Override
        public AltSupStudent createFromParcel(Parcel in) { return new AltSupStudent(in); }
        @Override
        public AltSupStudent[] newArray(int size) { return new AltSupStudent[size]; }
    };
}
