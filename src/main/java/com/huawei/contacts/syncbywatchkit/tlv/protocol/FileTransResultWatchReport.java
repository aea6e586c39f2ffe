/*
 * Holds command 0x07 of service 0x28, which carries two bytes: a file id under TLV tag 0x01 and a
 * validity result under tag 0x02. toString is its only reader.
 */
package com.huawei.contacts.syncbywatchkit.tlv.protocol;

import com.huawei.contacts.syncbywatchkit.tlv.TlvProtocol;
import com.huawei.contacts.syncbywatchkit.tlv.TlvTag;

@TlvProtocol(commandId = 0x07, serviceId = 0x28)
public class FileTransResultWatchReport {
    @TlvTag(tag = 0x01)
    private byte mFileId;
    @TlvTag(tag = 0x02)
    private byte mFileValidityResult;

    public void setFileId(byte fileId) {
        this.mFileId = fileId;
    }

    public void setFileValidityResult(byte fileValidityResult) {
        this.mFileValidityResult = fileValidityResult;
    }

    @Override
    public String toString() {
        return "FileTransResultWatchReport {mFileId='" + this.mFileId + ", mFileValidityResult=" + this.mFileValidityResult + "}";
    }
}
