/*
 * Describes an animation on one view id: a one-shot flag plus an ordered map of integer key/value
 * pairs. It is parcelled as the view id, the flag, a pair count, and then each key followed by its
 * value. A LinkedHashMap keeps insertion order, so the pairs are written back in the order they
 * were read.
 */
package com.huawei.watch.kit.tiles;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

public class TileAnimationData implements Parcelable {
    private int mViewId;

    private boolean mIsOneShot;

    private LinkedHashMap<Integer, Integer> mResourceList;

    /**
     * A null parcel leaves the view id 0, the flag false and the map null.
     */
    private TileAnimationData(Parcel in) {
        if (null == in) {
            return;
        }
        mViewId = in.readInt();
        mIsOneShot = in.readBoolean();
        int length = in.readInt();
        // A count of 0, a negative count or a count above 500 leaves the map null and reads no
        // pairs. A count of 3 reads six ints: key, value, key, value, key, value.
        if ((length > 0) && (length <= 500)) {
            mResourceList = new LinkedHashMap<Integer, Integer>();
            for (int i = 0; i < length; i++) {
                int key = in.readInt();
                int val = in.readInt();
                // If a key repeats, the later value replaces the earlier one, so the map can hold
                // fewer entries than the count read.
                mResourceList.put(key, val);
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (null == dest) {
            return;
        }
        dest.writeInt(mViewId);
        dest.writeBoolean(mIsOneShot);
        // A null map and an empty map both write a count of 0. Either one is read back as a null
        // map.
        if (mResourceList == null || mResourceList.size() == 0) {
            dest.writeInt(0);
        } else {
            dest.writeInt(mResourceList.size());
            for (Map.Entry<Integer, Integer> entry : mResourceList.entrySet()) {
                dest.writeInt(entry.getKey());
                dest.writeInt(entry.getValue());
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "viewId: " + mViewId + "list: " + mResourceList + "isOneShot: " + mIsOneShot;
    }

    public static final Creator<TileAnimationData> CREATOR = new Creator<TileAnimationData>() {
        @Override
        public TileAnimationData createFromParcel(Parcel in) {
            return new TileAnimationData(in);
        }

        @Override
        public TileAnimationData[] newArray(int size) {
            return new TileAnimationData[size];
        }
    };
}
