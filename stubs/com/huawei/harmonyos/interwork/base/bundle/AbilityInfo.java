/*
 * Stand-in for HarmonyOS interwork's record of an installed ability, parcelable as the platform
 * sends it: the device, bundle and ability.
 */
package com.huawei.harmonyos.interwork.base.bundle;

import android.os.Parcel;
import android.os.Parcelable;

public class AbilityInfo implements Parcelable {
    private final String mDeviceId;

    private final String mBundleName;

    private final String mAbilityName;

    public AbilityInfo(String deviceId, String bundleName, String abilityName) {
        mDeviceId = deviceId;
        mBundleName = bundleName;
        mAbilityName = abilityName;
    }

    public static final Parcelable.Creator<AbilityInfo> CREATOR = new Parcelable.Creator<AbilityInfo>() {
        @Override
        public AbilityInfo createFromParcel(Parcel in) {
            return new AbilityInfo(in.readString(), in.readString(), in.readString());
        }

        @Override
        public AbilityInfo[] newArray(int size) {
            return new AbilityInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mDeviceId);
        out.writeString(mBundleName);
        out.writeString(mAbilityName);
    }
}
