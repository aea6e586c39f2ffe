/*
 * Parcelable pair of a device id and type passed to and from the service; writeToParcel writes id
 * then type, and CREATOR reads them in that same order.
 */
package com.huawei.distributed.data.kvstore.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device of the distributed network: its id and its type ("PHONE", "WATCH", ...).
 */
public class DeviceInfo implements Parcelable {
    public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel parcel) {
            // Java evaluates the arguments left to right, so the first readString becomes the id,
            // matching the write order.
            return new DeviceInfo(parcel.readString(), parcel.readString());
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    private String id;

    private String type;

    public DeviceInfo(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeString(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
