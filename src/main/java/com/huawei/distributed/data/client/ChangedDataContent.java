/*
 * Carries lists of inserted, updated and deleted SharedData items across a Parcel. Instances are
 * created only through CREATOR, which reads the three lists back in the same order writeToParcel
 * writes them.
 */
package com.huawei.distributed.data.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 用于指定一系列的数据发生了增加/删除/变更
 */
public class ChangedDataContent implements Parcelable {
    public static final Parcelable.Creator<ChangedDataContent> CREATOR = new Parcelable.Creator<ChangedDataContent>() {
        public ChangedDataContent createFromParcel(Parcel parcel) {
            return new ChangedDataContent(parcel);
        }

        public ChangedDataContent[] newArray(int size) {
            return new ChangedDataContent[size];
        }
    };
    private List<SharedData> insertedItems;
    private List<SharedData> updatedItems;
    private List<SharedData> deletedItems;

    /**
     * The read order must match writeToParcel: inserted, updated, then deleted. The SharedData
     * class loader is used so the list elements can be rebuilt.
     */
    private ChangedDataContent(Parcel parcel) {
        insertedItems = parcel.readArrayList(SharedData.class.getClassLoader());
        updatedItems = parcel.readArrayList(SharedData.class.getClassLoader());
        deletedItems = parcel.readArrayList(SharedData.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeList(insertedItems);
        parcel.writeList(updatedItems);
        parcel.writeList(deletedItems);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
