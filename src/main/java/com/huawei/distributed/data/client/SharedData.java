/*
 * Wraps a string-keyed map of values and parcels it as a single map. The parcel constructor fills
 * the same map instance that the field initializer creates.
 */
package com.huawei.distributed.data.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于传递共享数据的实体对象
 */
public class SharedData implements Parcelable {
    public static final Parcelable.Creator<SharedData> CREATOR = new Parcelable.Creator<SharedData>() {
        public SharedData createFromParcel(Parcel parcel) {
            return new SharedData(parcel);
        }

        public SharedData[] newArray(int size) {
            return new SharedData[size];
        }
    };
    /**
     * Initialized at declaration, so it already exists when the parcel constructor calls
     * readFromParcel.
     */
    private Map<String, Object> values = new HashMap<>();

    /**
     * SharedData构造函数
     */
    public SharedData() {
    }

    /**
     * SharedData构造函数
     */
    protected SharedData(Parcel parcel) {
        readFromParcel(parcel);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeMap(this.values);
    }

    private void readFromParcel(Parcel parcel) {
        // Adds entries to the existing map. A null class loader is passed, so values are limited
        // to types the framework can rebuild without a custom loader.
        parcel.readMap(this.values, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
