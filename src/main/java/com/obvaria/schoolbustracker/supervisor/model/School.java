/*
 * Immutable school record made Parcelable so Android can pass it between components. It holds the
 * id, name, logo, address and coordinates, all as strings. Latitude and longitude therefore need
 * parsing before any numeric use.
 */
package com.obvaria.schoolbustracker.supervisor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class School implements Parcelable {

    private final String idSchool;

    private final String school;

    private final String logo;

    private final String address;

    private final String latitude;

    private final String longitude;

    public School(String idSchool, String school, String logo, String address, String latitude, String longitude) {
        this.idSchool = idSchool;
        this.school = school;
        this.logo = logo;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getIdSchool() {
        return idSchool;
    }

    /* Parcelable part */
    public static final Creator<School> CREATOR = new Creator<School>() {
        // createFromParcel hands the parcel to the protected constructor, which reads the six
        // strings back.
        @Override
        public School createFromParcel(Parcel in) {
            return new School(in);
        }

        @Override
        public School[] newArray(int size) {
            return new School[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // The write order is the parcel layout: id, name, logo, address, latitude, longitude. The
        // Parcel constructor must read in this same order.
        dest.writeString(this.idSchool);
        dest.writeString(this.school);
        dest.writeString(this.logo);
        dest.writeString(this.address);
        dest.writeString(this.latitude);
        dest.writeString(this.longitude);
    }

    protected School(Parcel in) {
        // Mirrors writeToParcel. Changing the order on one side only would, for example, load the
        // latitude into longitude.
        this.idSchool = in.readString();
        this.school = in.readString();
        this.logo = in.readString();
        this.address = in.readString();
        this.latitude = in.readString();
        this.longitude = in.readString();
    }
}
