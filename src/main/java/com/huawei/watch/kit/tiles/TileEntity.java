/*
 * Pairs a tile's component Bundle with a list of TileAnimationData. It is parcelled as the bundle,
 * an animation count, and then each animation. Each animation is written by its own writeToParcel
 * and read back through TileAnimationData.CREATOR, so the layouts of the two classes must stay in
 * step.
 */
package com.huawei.watch.kit.tiles;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TileEntity implements Parcelable {
    private final Bundle mTileComponent;

    private List<TileAnimationData> mAnimationList;

    private TileEntity(Parcel in) {
        // TileEntity's class loader is used to resolve any Parcelable values stored inside the
        // bundle.
        this.mTileComponent = in.readBundle(TileEntity.class.getClassLoader());
        int length = in.readInt();
        // Only counts from 1 to 100 read animations. Any other count leaves the list null.
        if ((length > 0) && (length <= 100)) {
            mAnimationList = new ArrayList<TileAnimationData>();
            for (int i = 0; i < length; i++) {
                mAnimationList.add(TileAnimationData.CREATOR.createFromParcel(in));
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (null == dest) {
            return;
        }
        dest.writeBundle(mTileComponent);
        // Both a null list and an empty list write a count of 0, which is read back as a null
        // list.
        if (mAnimationList == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(mAnimationList.size());
            for (TileAnimationData animationData : mAnimationList) {
                // Each entry is written inline with no type marker, which matches the read side
                // calling createFromParcel directly.
                animationData.writeToParcel(dest, flags);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Only the bundle is printed; the animation list is left out.
        return "TileEntity{" + "mTileComponent=" + mTileComponent + '}';
    }

    public static final Creator<TileEntity> CREATOR = new Creator<TileEntity>() {
        @Override
        public TileEntity createFromParcel(Parcel in) {
            return new TileEntity(in);
        }

        @Override
        public TileEntity[] newArray(int size) {
            return new TileEntity[size];
        }
    };
}
