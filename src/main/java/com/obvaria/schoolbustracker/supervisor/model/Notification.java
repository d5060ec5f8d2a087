/*
 * Immutable value holding a notification's id, title, text, type and creation time as strings,
 * which Android can flatten into a Parcel and rebuild through CREATOR. writeToParcel and the
 * Parcel constructor must handle the same five fields in the same order.
 */
package com.obvaria.schoolbustracker.supervisor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Notification implements Parcelable {

    private final String idNotifications;

    private final String title;

    private final String text;

    private final String type;

    private final String created;

    public Notification(String idNotifications, String title, String text, String type, String created) {
        this.idNotifications = idNotifications;
        this.title = title;
        this.text = text;
        this.type = type;
        this.created = created;
    }

    public String getIdNotifications() {
        return idNotifications;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getCreated() {
        return created;
    }

    /**
     * Android finds this static field by name to rebuild instances. createFromParcel delegates to
     * the protected Parcel constructor, and newArray returns an array whose slots are all null.
     */
    public static final Creator<Notification> CREATOR = new Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel in) {
            return new Notification(in);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel layout. Changing it on one side only would shift every later
        // string into the wrong field when the object is read back.
        dest.writeString(this.idNotifications);
        dest.writeString(this.title);
        dest.writeString(this.text);
        dest.writeString(this.type);
        dest.writeString(this.created);
    }

    protected Notification(Parcel in) {
        // Reads must mirror writeToParcel exactly: id, title, text, type, created.
        this.idNotifications = in.readString();
        this.title = in.readString();
        this.text = in.readString();
        this.type = in.readString();
        this.created = in.readString();
    }
}
