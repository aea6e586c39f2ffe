/*
 * Turns the group vCard text back into a GroupBean. It starts after the first BEGIN:VCARD, splits
 * the rest on CRLF, and compares each line's name, up to and including its first colon, with the
 * property names GroupVcardBuilder writes. Member lines are passed to the bean's setters one by
 * one, in file order, and unknown names such as VERSION are ignored.
 */
package com.huawei.contacts.sync.group;

import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.QuotedPrintableCodec;

/**
 * GroupVcardParser : parse the vcard GroupVcardBuilder writes back to a group.
 */
public class GroupVcardParser {

    private static final String TAG = "GroupVcardParser";

    static final String PROPERTY_GROUP_NAME = "X-HW-GROUP-NAME;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    static final String PROPERTY_UID = "UID:";
    static final String PROPERTY_MEMBER_UUID = "X-HW-MEMBER-UUID:";
    static final String PROPERTY_MEMBER_GUID = "X-HW-MEMBER-GUID:";

    /**
     * @param vcard vcard text
     * @return the group, null for text without "BEGIN:VCARD" or with a line that has no ':'
     */
    public static GroupBean parseVcard(String vcard) {
        if (vcard == null || !vcard.contains("BEGIN:VCARD")) {
            HwLog.w(TAG, "[parseVcard] not a vcard");
            return null;
        }
        GroupBean bean = new GroupBean();
        // Text before the first BEGIN:VCARD is dropped, so a leading blank line or stray text does
        // not stop the parse.
        String body = vcard.substring(vcard.indexOf("BEGIN:VCARD") + "BEGIN:VCARD".length());
        for (String line : body.split("\r\n")) {
            if (line.isEmpty()) {
                continue;
            }
            int colon = line.indexOf(':');
            if (colon == -1) {
                HwLog.w(TAG, "[parseVcard] line without ':'");
                return null;
            }
            // The name keeps its colon, so "UID:abc" splits into "UID:" and "abc". Only the first
            // colon splits the line, so a value may contain more colons.
            String name = line.substring(0, colon + 1);
            String value = line.substring(colon + 1);
            // An END line ends the scan, so anything after it, including a second card, is not
            // read.
            if ("END:".equals(name)) {
                break;
            } else if (PROPERTY_GROUP_NAME.equals(name)) {
                // If the quoted-printable value cannot be decoded, the raw text is kept as the
                // group name.
                bean.setGroupName(QuotedPrintableCodec.decode(value).orElse(value));
            } else if (PROPERTY_UID.equals(name)) {
                bean.setUid(value);
            } else if (PROPERTY_MEMBER_UUID.equals(name)) {
                bean.setRelateRawContactsUuid(value);
            } else if (PROPERTY_MEMBER_GUID.equals(name)) {
                bean.setRelateRawContactGuid(value);
            }
        }
        return bean;
    }
}
