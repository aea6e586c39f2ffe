/*
 * Holds command 0x04 of service 0x03, which carries one byte, mSyncContacts, under TLV tag 0x01,
 * with a getter, a setter and a toString.
 */
package com.huawei.contacts.syncbywatchkit.tlv.protocol;

import com.huawei.contacts.syncbywatchkit.tlv.TlvProtocol;
import com.huawei.contacts.syncbywatchkit.tlv.TlvTag;

@TlvProtocol(commandId = 0x04, serviceId = 0x03)
public class FileDataApplyNotification {
    @TlvTag(tag = 0x01)
    private byte mSyncContacts;

    public byte getSyncContacts() {
        return this.mSyncContacts;
    }

    public void setSyncContacts(byte syncContacts) {
        this.mSyncContacts = syncContacts;
    }

    @Override
    public String toString() {
        return "FileDataApplyNotification{mSyncContacts=" + this.mSyncContacts + "}";
    }
}
