/*
 * Holds command 0x05 of service 0x28: a file id, an offset, a length and bitmap bytes, each given
 * a TLV tag from 0x01 to 0x04 through annotations. Callers fill it with setters, and toString is
 * the only code that reads the fields back.
 */
package com.huawei.contacts.syncbywatchkit.tlv.protocol;

import com.huawei.contacts.syncbywatchkit.tlv.TlvProtocol;
import com.huawei.contacts.syncbywatchkit.tlv.TlvTag;

import java.util.Arrays;

@TlvProtocol(commandId = 0x05, serviceId = 0x28)
public class FileDataApplyWatchRequest {
    @TlvTag(tag = 0x04)
    private byte[] mApplyFileBitmaps;
    @TlvTag(tag = 0x03)
    private int mApplyFileLength;
    @TlvTag(tag = 0x02)
    private int mApplyOffset;
    @TlvTag(tag = 0x01)
    private byte mFileId;

    public void setFileId(byte fileId) {
        this.mFileId = fileId;
    }

    public void setApplyOffset(int applyOffset) {
        this.mApplyOffset = applyOffset;
    }

    public void setApplyFileLength(int applyFileLength) {
        this.mApplyFileLength = applyFileLength;
    }

    /**
     * A null argument is ignored and any earlier array is kept. Otherwise a copy is stored, so
     * later writes to the caller's array leave this request unchanged.
     */
    public void setApplyFileBitmap(byte[] bitmaps) {
        if (bitmaps != null) {
            this.mApplyFileBitmaps = bitmaps.clone();
        }
    }

    @Override
    public String toString() {
        return "FileDataApplyWatchRequest{mFileId=" + this.mFileId + ", mApplyOffset=" + this.mApplyOffset + ", mApplyFileLength=" + this.mApplyFileLength + ", mApplyFileBitmaps=" + Arrays.toString(this.mApplyFileBitmaps) + "}";
    }
}
