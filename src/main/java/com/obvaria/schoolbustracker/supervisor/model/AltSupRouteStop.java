/*
 * Models a single stop on a route with its name, address, coordinates, expected time, weight and
 * radius. The constructor takes every value as a string, parses the coordinates to doubles and the
 * weight and radius to ints, and falls back to zero with a logged error when a value does not
 * parse. The Parcel code writes and reads the parsed numbers, not the original strings.
 */
package com.obvaria.schoolbustracker.supervisor.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class AltSupRouteStop implements Parcelable {

    private final String idStop;
    private final String stop;
    private final String address;
    private final double latitude;
    private final double longitude;
    private final String expectedTime;
    private final int stopWeight;
    private final int stopRadius;

    public AltSupRouteStop(String idStop, String stop, String address, String latitude, String longitude, String expectedTime, String stopWeight, String stopRadius) {
        this.idStop = idStop;
        this.stop = stop;
        this.address = address;
        // The parse goes into a local first because the field is final and must be assigned
        // exactly once, whether or not parsing succeeds. For example, "40.42" gives 40.42, while
        // "abc" or null leaves 0.0, because the broad catch also takes the NullPointerException
        // that Double.parseDouble throws on null.
        double parsedLatitude = 0.0;
        try {
            parsedLatitude = Double.parseDouble(latitude);
        } catch (Exception e) {
            Log.e("AltSupRouteStop", "Error parseando latitude: " + latitude, e);
        }
        this.latitude = parsedLatitude;
        double parsedLongitude = 0.0;
        try {
            parsedLongitude = Double.parseDouble(longitude);
        } catch (Exception e) {
            Log.e("AltSupRouteStop", "Error parseando longitude: " + longitude, e);
        }
        this.longitude = parsedLongitude;
        this.expectedTime = expectedTime;
        // Integer parsing rejects decimals, so "7" becomes 7, but "7.5" or null raises
        // NumberFormatException and leaves 0. A stored 0 therefore cannot be told apart from a
        // failed parse.
        int parsedStopWeight = 0;
        try {
                parsedStopWeight = Integer.parseInt(stopWeight);
        } catch (NumberFormatException e) {
            Log.e("AltSupRouteStop", "Error parseando stopWeight como entero", e);
        }
        this.stopWeight = parsedStopWeight;
        int parsedStopRadius = 0;
        try {
            parsedStopRadius = Integer.parseInt(stopRadius);
        } catch (NumberFormatException e) {
            Log.e("AltSupRouteStop", "Error parseando stopRadius como entero", e);
        }
        this.stopRadius = parsedStopRadius;
    }

    public String getIdStop() {
        return idStop;
    }

    public String getStop() {
        return stop;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getStopWeight() {
        return stopWeight;
    }

    public int getStopRadius() {
        return stopRadius;
    }

    // ==================== Parcelable ====================
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idStop);
        dest.writeString(stop);
        dest.writeString(address);
        // The coordinates go out as doubles and the weight and radius as ints, so a stop rebuilt
        // from a Parcel skips the parsing and logging done by the string constructor.
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(expectedTime);
        dest.writeInt(stopWeight);
        dest.writeInt(stopRadius);
    }

    protected AltSupRouteStop(Parcel in) {
        idStop = in.readString();
        stop = in.readString();
        address = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        expectedTime = in.readString();
        stopWeight = in.readInt();
        stopRadius = in.readInt();
    }

    public static final Creator<AltSupRouteStop> CREATOR = new Creator<AltSupRouteStop>() {
        @Override
        public AltSupRouteStop createFromParcel(Parcel in) { return new AltSupRouteStop(in); }
        @Override
        public AltSupRouteStop[] newArray(int size) { return new AltSupRouteStop[size]; }
    };
}
