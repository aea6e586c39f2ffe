/*
 * Holds command 0x04 of service 0x28, which carries transfer parameters: a file id, a protocol
 * version string, a wait timeout, a bitmap setting, a unit size, a maximum apply size, an
 * interval, a received size and an encryption status. Annotations give these TLV tags 0x01 through
 * 0x09. Each field has its own setter, and toString is the only code that reads them.
 */
package com.huawei.contacts.syncbywatchkit.tlv.protocol;

import com.huawei.contacts.syncbywatchkit.tlv.TlvProtocol;
import com.huawei.contacts.syncbywatchkit.tlv.TlvTag;

@TlvProtocol(commandId = 0x04, serviceId = 0x28)
public class FileTransParamsWatchReport {
    /**
     * Every int and byte field stays 0 until its setter runs, and the one String field stays null.
     */
    @TlvTag(tag = 0x03)
    private int mAppWaitTimeout;
    @TlvTag(tag = 0x01)
    private byte mFileId;
    @TlvTag(tag = 0x02)
    private String mFileProtocolVersion;
    @TlvTag(tag = 0x07)
    private int mInterval;
    @TlvTag(tag = 0x06)
    private int mMaxApplyDataSize;
    @TlvTag(tag = 0x08)
    private int mReceivedFileSize;
    @TlvTag(tag = 0x04)
    private int mTransferBitmapEnable;
    @TlvTag(tag = 0x09)
    private int mTransferEncryptStatus;
    @TlvTag(tag = 0x05)
    private int mTransferUnitSize;

    public void setFileId(byte fileId) {
        this.mFileId = fileId;
    }

    /**
     * Null is accepted and stored as is, and toString then prints it as null.
     */
    public void setFileProtocolVersion(String fileProtocolVersion) {
        this.mFileProtocolVersion = fileProtocolVersion;
    }

    public void setAppWaitTimeout(int appWaitTimeout) {
        this.mAppWaitTimeout = appWaitTimeout;
    }

    public void setTransferBitmapEnable(int transferBitmapEnable) {
        this.mTransferBitmapEnable = transferBitmapEnable;
    }

    public void setTransferUnitSize(int transferUnitSize) {
        this.mTransferUnitSize = transferUnitSize;
    }

    public void setMaxApplyDataSize(int maxApplyDataSize) {
        this.mMaxApplyDataSize = maxApplyDataSize;
    }

    public void setInterval(int interval) {
        this.mInterval = interval;
    }

    public void setReceivedFileSize(int receivedFileSize) {
        this.mReceivedFileSize = receivedFileSize;
    }

    public void setTransferEncryptStatus(int transferEncryptStatus) {
        this.mTransferEncryptStatus = transferEncryptStatus;
    }

    @Override
    public String toString() {
        // The file id prints as a signed decimal, e.g. (byte) 0x80 shows as -128.
        return "FileTransParamsWatchReport {mFileId='" + this.mFileId + ", mFileProtocalVersion=" + this.mFileProtocolVersion + ", mAppWaitTimeout=" + this.mAppWaitTimeout + ", mTransferBitmapEnable=" + this.mTransferBitmapEnable + ", mTransferUnitSize=" + this.mTransferUnitSize + ", mMaxApplyDataSize=" + this.mMaxApplyDataSize + ", mInterval=" + this.mInterval + ", mReceivedFileSize=" + this.mReceivedFileSize + ", mTransferEncryptStatus=" + this.mTransferEncryptStatus + "}";
    }
}
