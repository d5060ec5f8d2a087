/*
 * Holds a bus identifier and its display name, and lets Android pass the pair between components
 * by writing both strings into a Parcel and reading them back in the same order.
 */
package com.obvaria.schoolbustracker.supervisor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AltSupBus implements Parcelable {

    private final String idbus;
    private final String bus;

    public AltSupBus(String idbus, String bus) {
        this.idbus = idbus;
        this.bus = bus;
    }

    public String getBus() {
        return bus;
    }

    // ==================== Parcelable ====================
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id is written before the name, and the Parcel constructor reads them back in that
        // order, so any change to one side must be made on the other too.
        dest.writeString(idbus);
        dest.writeString(bus);
    }

    protected AltSupBus(Parcel in) {
        idbus = in.readString();
        bus = in.readString();
    }

    public static final Creator<AltSupBus> CREATOR = new Creator<AltSupBus>() {
        @Override
        public AltSupBus createFromParcel(Parcel in) { return new AltSupBus(in); }
        @Override
        public AltSupBus[] newArray(int size) { return new AltSupBus[size]; }
    };
}
