/*
 * Lists four tile states and parcels each one as its constant name.
 */
package com.huawei.watch.kit.tiles;

import android.os.Parcel;
import android.os.Parcelable;

public enum TileStatus implements Parcelable {
    TILE_PREPARE, TILE_SELECTED, TILE_HIDE, TILE_UPDATE;

    public static final Creator<TileStatus> CREATOR = new Creator<TileStatus>() {
        @Override
        public TileStatus createFromParcel(Parcel source) {
            if (source == null) {
                // A null parcel yields TILE_UPDATE instead of failing.
                return TILE_UPDATE;
            }
            // valueOf throws IllegalArgumentException for a name that matches no constant, and
            // NullPointerException if the string read is null.
            return TileStatus.valueOf(source.readString());
        }

        @Override
        public TileStatus[] newArray(int size) {
            return new TileStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dest == null) {
            return;
        }
        // Because name() is written, renaming a constant changes both what is written and what
        // valueOf accepts.
        dest.writeString(this.name());
    }
}
