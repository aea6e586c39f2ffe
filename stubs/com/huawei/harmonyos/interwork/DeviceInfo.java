/*
 * Stand-in for HarmonyOS interwork's device record: a device's id and type, as DeviceManager
 * reports them.
 */
package com.huawei.harmonyos.interwork;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceInfo implements Parcelable {
    public enum DeviceType {
        PHONE,
        WEARABLE
    }

    private final String mDeviceId;

    private final DeviceType mDeviceType;

    public DeviceInfo(String deviceId, DeviceType deviceType) {
        mDeviceId = deviceId;
        mDeviceType = deviceType;
    }

    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in.readString(), DeviceType.values()[in.readInt()]);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mDeviceId);
        out.writeInt(mDeviceType.ordinal());
    }
}
