/*
 * Holds the name, size and type of one file; the values are set in the constructor and only read
 * afterwards.
 */
package com.huawei.contacts.syncbywatchkit.utils;

/**
 * Phone Dispatch File
 *
 */
public class PhoneDispatchFile {

    private String mFileName;

    private long mFileSize;

    private int mFileType;

    public PhoneDispatchFile(String fileName, long fileSize, int fileType) {
        this.mFileName = fileName;
        this.mFileSize = fileSize;
        this.mFileType = fileType;
    }

    public String getFileName() {
        return mFileName;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public int getFileType() {
        return mFileType;
    }
}
