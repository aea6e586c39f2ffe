/*
 * Parcelable key with a typed value; writeToParcel flattens the Value into its ValueType ordinal
 * and byte array, and CREATOR builds a new Value from them, so both ends need the same ValueType
 * order.
 */
package com.huawei.distributed.data.kvstore.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A key and its value. Also the out parameter that the service fills on a read.
 */
public class Entry implements Parcelable {
    public static final Parcelable.Creator<Entry> CREATOR = new Parcelable.Creator<Entry>() {
        @Override
        public Entry createFromParcel(Parcel parcel) {
            String key = parcel.readString();
            // The number indexes ValueType.values(), so a value outside that range throws
            // ArrayIndexOutOfBoundsException.
            ValueType type = ValueType.values()[parcel.readInt()];
            return new Entry(key, new Value(type, parcel.createByteArray()));
        }

        @Override
        public Entry[] newArray(int size) {
            return new Entry[size];
        }
    };

    private String key;

    private Value value;

    /**
     * Key and value stay null until set, and writeToParcel needs a non-null value.
     */
    public Entry() {
    }

    public Entry(String key, Value value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Value getValue() {
        return value;
    }

    public void setValue(Value value) {
        this.value = value;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The read order in CREATOR is key, type ordinal, bytes.
        parcel.writeString(key);
        // A null value throws NullPointerException here.
        parcel.writeInt(value.getType().ordinal());
        parcel.writeByteArray(value.getData());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
