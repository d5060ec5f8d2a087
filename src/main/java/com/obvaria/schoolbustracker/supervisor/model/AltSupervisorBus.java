/*
 * Describes a bus: its id, name, position, current route, last verified stop, seat count, linked
 * app user and driver. The constructor accepts everything as strings. It turns the coordinates and
 * the seat count into numbers, falling back to zero with a logged error, and passes three optional
 * ids through Utils.parseNullableJsonStringValue. The Parcel code then moves the already converted
 * values as typed fields.
 */
package com.obvaria.schoolbustracker.supervisor.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.obvaria.schoolbustracker.supervisor.util.Utils;

public class AltSupervisorBus implements Parcelable {

    private final String idBus;
    private final String bus;
    private final double latitude;
    private final double longitude;
    private final String idRouteNow;
    private final String idStopLastVerified;
    private final int seats;
    private final String idUserApp;
    private final String idDriver;

    public AltSupervisorBus(String idBus, String bus, String latitude, String longitude, String idRouteNow, String idStopLastVerified, String seats, String idUserApp, String idDriver) {
        this.idBus = idBus;
        this.bus = bus;
        // The catch is broad, so a null string, which makes Double.parseDouble throw
        // NullPointerException rather than NumberFormatException, also ends at 0.0. A value such
        // as "-3.70" gives -3.70.
        double parsedLatitude = 0.0;
        try {
            parsedLatitude = Double.parseDouble(latitude);
        } catch (Exception e) {
            Log.e("AltSupervisorBus", "Error parseando latitude: " + latitude, e);
        }
        this.latitude = parsedLatitude;
        double parsedLongitude = 0.0;
        try {
            parsedLongitude = Double.parseDouble(longitude);
        } catch (Exception e) {
            Log.e("AltSupervisorBus", "Error parseando longitude: " + longitude, e);
        }
        this.longitude = parsedLongitude;
        this.idRouteNow = Utils.parseNullableJsonStringValue(idRouteNow, true);
        this.idStopLastVerified = Utils.parseNullableJsonStringValue(idStopLastVerified, true);
        // A value such as "54" gives 54 seats, while "", "54.0" or null gives 0, the same result
        // as a bus reported with no seats.
        int parsedSeats = 0;
        try {
            parsedSeats = Integer.parseInt(seats);
        } catch (NumberFormatException e) {
            Log.e("AltSupervisorBus", "Error parseando seats como entero", e);
        }
        this.seats = parsedSeats;
        this.idUserApp = Utils.parseNullableJsonStringValue(idUserApp, true);
        // The driver id is stored as received, without the helper that is applied to idUserApp.
        this.idDriver = idDriver;
    }

    public String getIdBus() {
        return idBus;
    }

    public String getBus() {
        return bus;
    }

    public int getSeats() {
        return seats;
    }

    // ==================== Parcelable ====================
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idBus);
        dest.writeString(bus);
        // The numbers are written as two doubles and an int, so a bus rebuilt from a Parcel does
        // not parse or log again.
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(idRouteNow);
        dest.writeString(idStopLastVerified);
        dest.writeInt(seats);
        dest.writeString(idUserApp);
        dest.writeString(idDriver);
    }

    protected AltSupervisorBus(Parcel in) {
        idBus = in.readString();
        bus = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        idRouteNow = in.readString();
        idStopLastVerified = in.readString();
        seats = in.readInt();
        idUserApp = in.readString();
        idDriver = in.readString();
    }

    public static final Creator<AltSupervisorBus> CREATOR = new Creator<AltSupervisorBus>() {
        @Override
        public AltSupervisorBus createFromParcel(Parcel in) { return new AltSupervisorBus(in); }
        @Override
        public AltSupervisorBus[] newArray(int size) { return new AltSupervisorBus[size]; }
    };
}
