/*
 * Holds the id, name, type, size and offset describing one file. All of them are set once in the
 * constructor, and only the offset can be changed afterwards, through setAppFileOffSet.
 */
package com.huawei.contacts.syncbywatchkit.utils;

/**
 * File Info
 *
 */
public class FileInfo {
    private byte mFileId;

    private String mFileName;

    private int mFileType;

    private long mAppFileOffSet;

    private long mFileSize;

    public FileInfo(byte fileId, String fileName, int fileType, long appFileOffSet, long fileSize) {
        this.mFileId = fileId;
        this.mFileName = fileName;
        this.mFileType = fileType;
        this.mAppFileOffSet = appFileOffSet;
        this.mFileSize = fileSize;
    }

    public String getFileName() {
        return mFileName;
    }

    public byte getFileId() {
        return mFileId;
    }

    public int getFileType() {
        return mFileType;
    }

    public long getAppFileOffSet() {
        return mAppFileOffSet;
    }

    /**
     * This is the only mutator, so one instance can track a moving offset while the other fields
     * stay fixed.
     */
    public void setAppFileOffSet(long appFileOffSet) {
        this.mAppFileOffSet = appFileOffSet;
    }

    public long getFileSize() {
        return mFileSize;
    }
}
