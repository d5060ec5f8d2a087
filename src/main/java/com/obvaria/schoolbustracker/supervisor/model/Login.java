/*
 * Holds the result of signing in: the app user id, the user's schools, the permission id and name,
 * a token, the current and automatic bus and route ids, and the school and route types. When built
 * from raw data, four of the id values pass through Utils.parseNullableJsonStringValue. The Parcel
 * constructor restores those processed strings directly. The whole object, including the School
 * list, can be carried between Android components as a Parcel.
 */
package com.obvaria.schoolbustracker.supervisor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvaria.schoolbustracker.supervisor.util.Utils;

import java.util.List;

public class Login implements Parcelable {

    private final String idUserApp;
    private final List<School> schools;
    private final String idPermission;
    private final String permission;
    private final String token;
    private final String idBus;
    private final String idRoute;
    private final String school_type;
    private final String idbusauto;
    private final String idrouteauto;
    private final String route_type;

    public Login(String idUserApp, List<School> schools, String idPermission, String permission, String token, String idBus, String idRoute, String school_type, String idbusauto, String idrouteauto, String route_type) {
        this.idUserApp = idUserApp;
        this.schools = schools;
        this.idPermission = idPermission;
        this.permission = permission;
        this.token = token;
        // Only the four bus and route ids go through the helper; idUserApp, the permission fields,
        // the token and the two types are stored as received.
        this.idBus = Utils.parseNullableJsonStringValue(idBus, true);
        this.idRoute = Utils.parseNullableJsonStringValue(idRoute, true);
        this.school_type = school_type;
        this.idbusauto = Utils.parseNullableJsonStringValue(idbusauto, true);
        this.idrouteauto = Utils.parseNullableJsonStringValue(idrouteauto, true);
        this.route_type = route_type;
    }

    public String getIdUserApp() {
        return idUserApp;
    }

    public List<School> getSchools() {
        return schools;
    }

    public String getPermission() {
        return permission;
    }

    public String getToken() {
        return token;
    }

    public String getIdBus() {
        return idBus;
    }

    public String getIdRoute() {
        return idRoute;
    }

    public String getSchool_type() {
        return school_type;
    }

    public String getIdrouteauto() {
        return idrouteauto;
    }

    public String getIdbusauto() {
        return idbusauto;
    }

    public String getRoute_type() {
        return route_type;
    }

    // ==================== Parcelable ====================
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idUserApp);
        // The school list is second in the stream, right after idUserApp, and the reader must take
        // it from the same place using School.CREATOR.
        dest.writeTypedList(schools);
        dest.writeString(idPermission);
        dest.writeString(permission);
        dest.writeString(token);
        dest.writeString(idBus);
        dest.writeString(idRoute);
        dest.writeString(school_type);
        dest.writeString(idbusauto);
        dest.writeString(idrouteauto);
        dest.writeString(route_type);
    }

    protected Login(Parcel in) {
        idUserApp = in.readString();
        schools = in.createTypedArrayList(School.CREATOR);
        idPermission = in.readString();
        permission = in.readString();
        token = in.readString();
        // These values are read back already processed by the helper, so rebuilding from a Parcel
        // does not apply it a second time.
        idBus = in.readString();
        idRoute = in.readString();
        school_type = in.readString();
        idbusauto = in.readString();
        idrouteauto = in.readString();
        route_type = in.readString();
    }

    public static final Creator<Login> CREATOR = new Creator<Login>() {
        @Override
        public Login createFromParcel(Parcel in) { return new Login(in); }
        @Override
        public Login[] newArray(int size) { return new Login[size]; }
    };
}
