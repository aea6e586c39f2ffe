/*
 * Carries a start request across a Parcel: an int type plus package name, class name, URL and an
 * extension JSON string. The constructor reads these fields in the same order that writeToParcel
 * writes them, so the two must change together.
 */
package com.huawei.watch.kit.hiwear.p2p;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.watch.kit.utils.LocalHiLog;

public class StartDataParcel implements Parcelable {
    /**
     * A null parcel is logged and leaves the defaults in place: type 0, null names and URL, and an
     * empty extension string.
     */
    protected StartDataParcel(Parcel in) {
        if (in == null) {
            LocalHiLog.error("StartDataParcel", "StartDataParcel para in is null.");
            return;
        }
        mType = in.readInt();
        mPackageName = in.readString();
        mClassName = in.readString();
        mUrl = in.readString();
        mExtendJson = in.readString();
    }

    public static final Creator<StartDataParcel> CREATOR = new Creator<StartDataParcel>() {
        @Override
        public StartDataParcel createFromParcel(Parcel in) {
            return new StartDataParcel(in);
        }

        @Override
        public StartDataParcel[] newArray(int size) {
            // Sizes outside 0..65535 yield null rather than an array, so callers of newArray must
            // handle null.
            if (size > 65535 || size < 0) {
                return null;
            }
            return new StartDataParcel[size];
        }
    };

    private int mType;

    private String mPackageName;

    private String mClassName;

    private String mUrl;

    /**
     * Initialised to an empty string so that it is non-null even when the constructor returns
     * early on a null parcel.
     */
    private String mExtendJson = "";

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dest == null) {
            LocalHiLog.error("StartDataParcel", "writeToParcel para dest is null.");
            return;
        }
        dest.writeInt(mType);
        dest.writeString(mPackageName);
        dest.writeString(mClassName);
        dest.writeString(mUrl);
        dest.writeString(mExtendJson);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
