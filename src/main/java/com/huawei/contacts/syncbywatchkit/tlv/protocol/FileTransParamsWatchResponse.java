/*
 * Holds command 0x02 of service 0x28: an error code under TLV tag 0x7F, plus a file name, a type
 * and an id under tags 0x01, 0x03 and 0x04. Every field has a getter and a setter.
 */
package com.huawei.contacts.syncbywatchkit.tlv.protocol;

import com.huawei.contacts.syncbywatchkit.tlv.TlvProtocol;
import com.huawei.contacts.syncbywatchkit.tlv.TlvTag;

@TlvProtocol(commandId = 0x02, serviceId = 0x28)
public class FileTransParamsWatchResponse {
    @TlvTag(tag = 0x7F)
    private int mErrorCode;
    @TlvTag(tag = 0x04)
    private byte mFileId;
    @TlvTag(tag = 0x01)
    private String mFileName;
    @TlvTag(tag = 0x03)
    private byte mFileType;

    public int getErrorCode() {
        return this.mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        this.mErrorCode = errorCode;
    }

    public String getFileName() {
        return this.mFileName;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    public byte getFileType() {
        return this.mFileType;
    }

    public void setFileType(byte fileType) {
        this.mFileType = fileType;
    }

    public byte getFileId() {
        return this.mFileId;
    }

    public void setFileId(byte fileId) {
        this.mFileId = fileId;
    }

    /**
     * The error code is left out of this text, so read it through getErrorCode.
     */
    @Override
    public String toString() {
        return "FileTransParamsWatchResponse{mFileName=" + this.mFileName + ", mFileType='" + this.mFileType + "', mFileId=" + this.mFileId + "}";
    }
}
