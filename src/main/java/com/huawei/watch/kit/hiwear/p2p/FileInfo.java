/*
 * Carries one file's name, total size, current chunk length and chunk bytes across a Parcel. The
 * Parcel constructor reads the fields in the same order that writeToParcel writes them, and it
 * sizes the byte buffer from the chunk length it has just read.
 */
package com.huawei.watch.kit.hiwear.p2p;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.watch.kit.utils.LocalHiLog;

import java.util.Objects;

public class FileInfo implements Parcelable {

    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        @Override
        public FileInfo[] newArray(int size) {
            // Requests for more than 65535 elements get a one-element array instead of the
            // requested size.
            if (size > 65535) {
                return new FileInfo[1];
            }
            return new FileInfo[size];
        }
    };

    private String mFileName;

    private long mFileSize;

    private long mCurrentDataLength;

    private byte[] mFileDataBytes;

    /**
     * Throws NullPointerException on a null parcel. The length must be read before the bytes,
     * because the buffer is sized from it.
     */
    public FileInfo(Parcel in) {
        Objects.requireNonNull(in, "info couldn't be null!");
        mFileName = in.readString();
        mFileSize = in.readLong();
        mCurrentDataLength = in.readLong();
        // Oversized lengths get a one-byte placeholder buffer instead of a large allocation
        if (mCurrentDataLength > 51200L) {
            mFileDataBytes = new byte[1];
        } else {
            // For example, a length of 1024 gives a 1024-byte buffer, and readByteArray fills it.
            // Parcel.readByteArray requires the array stored in the parcel to have exactly this
            // length.
            mFileDataBytes = new byte[(int) mCurrentDataLength];
        }
        in.readByteArray(mFileDataBytes);
    }

    /**
     * Leaves the name and byte buffer null and both lengths zero.
     */
    public FileInfo() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null destination is logged and nothing is written.
        if (dest == null) {
            LocalHiLog.error("FileInfo", "writeToParcel para dest is null.");
            return;
        }
        dest.writeString(mFileName);
        dest.writeLong(mFileSize);
        dest.writeLong(mCurrentDataLength);
        dest.writeByteArray(mFileDataBytes);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
