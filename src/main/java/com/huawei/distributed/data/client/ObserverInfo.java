/*
 * Parcelable identity of an observer, made of a group id, a uid and a package name. Parcel reads
 * and writes follow the same field order, and equals and hashCode compare all three fields.
 */
package com.huawei.distributed.data.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * 监听的共享组ID以及对应的应用信息
 */
public class ObserverInfo implements Parcelable {
    public static final Parcelable.Creator<ObserverInfo> CREATOR = new Parcelable.Creator<ObserverInfo>() {
        @Override
        public ObserverInfo createFromParcel(Parcel parcel) {
            return new ObserverInfo(parcel);
        }

        @Override
        public ObserverInfo[] newArray(int size) {
            return new ObserverInfo[size];
        }
    };
    private String groupId;
    private Integer uid;
    private String pkgName;

    /**
     * ObserverInfo的构造函数
     */
    public ObserverInfo(Parcel parcel) {
        // Reads a string, then an int, then a string, matching writeToParcel.
        this.groupId = parcel.readString();
        this.uid = parcel.readInt();
        this.pkgName = parcel.readString();
    }

    @Override
    public boolean equals(Object obj) {
        // 同一个对象
        if (this == obj) {
            return true;
        }

        // Requires the exact class, so a subclass instance never equals an ObserverInfo.
        if (obj == null || ObserverInfo.class != obj.getClass() || !(obj instanceof ObserverInfo)) {
            return false;
        }
        ObserverInfo info = (ObserverInfo) obj;
        return !(!Objects.equals(this.groupId, info.groupId) || !Objects.equals(this.uid, info.uid)
            || !Objects.equals(this.pkgName, info.pkgName));
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping the two consistent.
        return Objects.hash(groupId, uid, pkgName);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.groupId);
        out.writeInt(this.uid);
        // A null pkgName is written as "", so a copy read back from the parcel has "" and is not
        // equal to an original with null.
        out.writeString(this.pkgName == null ? "" : this.pkgName);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
