/*
 * Moves one store change across a binder as a Parcelable: three Entry lists and the id of the
 * source device. writeToParcel and CREATOR must keep the same field order, since a Parcel carries
 * no field names, so a new field needs a write and a read at the same place in both.
 */
package com.huawei.distributed.data.kvstore.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries that a change inserted, deleted and updated, and the device it came from. The lists
 * are never null.
 */
public class ChangeNotification implements Parcelable {
    public static final Parcelable.Creator<ChangeNotification> CREATOR =
        new Parcelable.Creator<ChangeNotification>() {
            @Override
            public ChangeNotification createFromParcel(Parcel parcel) {
                // Same order as writeToParcel: insert, delete, update, device id.
                ChangeNotification notification = new ChangeNotification(parcel.createTypedArrayList(Entry.CREATOR),
                    parcel.createTypedArrayList(Entry.CREATOR), parcel.createTypedArrayList(Entry.CREATOR));
                // deviceId has no constructor parameter, so it is set on the new object after the
                // lists.
                notification.deviceId = parcel.readString();
                return notification;
            }

            @Override
            public ChangeNotification[] newArray(int size) {
                return new ChangeNotification[size];
            }
        };

    /**
     * Entry.writeToParcel reads the value's type, so every entry in these lists needs a non-null
     * value before it can be parcelled.
     */
    private List<Entry> insertEntries;

    private List<Entry> deleteEntries;

    private List<Entry> updateEntries;

    /**
     * Null until setDeviceId is called or a parcel is read; writeString and readString carry a
     * null id through as null.
     */
    private String deviceId;

    public ChangeNotification(List<Entry> insertEntries, List<Entry> deleteEntries, List<Entry> updateEntries) {
        // A non-null list is kept by reference, so later changes the caller makes to it show up in
        // this notification.
        this.insertEntries = insertEntries == null ? new ArrayList<>() : insertEntries;
        this.deleteEntries = deleteEntries == null ? new ArrayList<>() : deleteEntries;
        this.updateEntries = updateEntries == null ? new ArrayList<>() : updateEntries;
    }

    /**
     * A copy with its own lists, so one observer's changes to them don't reach another.
     */
    public ChangeNotification(ChangeNotification other) {
        // Only the lists are new; the Entry objects inside are shared between the original and the
        // copy.
        this(new ArrayList<>(other.insertEntries), new ArrayList<>(other.deleteEntries),
            new ArrayList<>(other.updateEntries));
        this.deviceId = other.deviceId;
    }

    /**
     * Returns the live list, so a caller's changes alter this notification.
     */
    public List<Entry> getInsertEntries() {
        return insertEntries;
    }

    public List<Entry> getDeleteEntries() {
        return deleteEntries;
    }

    public List<Entry> getUpdateEntries() {
        return updateEntries;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeTypedList(insertEntries);
        parcel.writeTypedList(deleteEntries);
        parcel.writeTypedList(updateEntries);
        parcel.writeString(deviceId);
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no content flag is reported.
        return 0;
    }
}
