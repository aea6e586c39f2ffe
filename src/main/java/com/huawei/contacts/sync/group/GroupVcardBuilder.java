package com.huawei.contacts.sync.group;

import com.huawei.contacts.sync.utils.QuotedPrintableCodec;
import com.huawei.contacts.sync.utils.SyncHelper;

import java.util.List;

/**
 * GroupVcardBuilder : build the vcard of a group, read back by GroupVcardParser. It carries the
 * group name, the group uid (sync1) and the members' uuids (sync1) and guids (sync2), one line
 * each, in the order of the bean's lists.
 */
public class GroupVcardBuilder {

    private static final String CRLF = "\r\n";

    /**
     * A group without a valid uid gets a new one, stored on the bean.
     *
     * @param bean group
     * @param isContainMembers whether the members are written
     * @return vcard text
     */
    public static String buildVcard(GroupBean bean, boolean isContainMembers) {
        if (SyncHelper.isInvalidUuid(bean.getUid())) {
            bean.setUid(SyncHelper.getUuid());
        }
        StringBuilder vcard = new StringBuilder(256);
        vcard.append("BEGIN:VCARD").append(CRLF).append("VERSION:2.1").append(CRLF);
        vcard.append(GroupVcardParser.PROPERTY_GROUP_NAME)
                .append(QuotedPrintableCodec.encode(bean.getGroupName())).append(CRLF);
        vcard.append(GroupVcardParser.PROPERTY_UID).append(bean.getUid()).append(CRLF);
        if (isContainMembers) {
            appendMembers(vcard, GroupVcardParser.PROPERTY_MEMBER_UUID,
                    bean.getRelateRawContactsUuids());
            appendMembers(vcard, GroupVcardParser.PROPERTY_MEMBER_GUID,
                    bean.getRelateRawContactGuids());
        }
        vcard.append("END:VCARD").append(CRLF);
        return vcard.toString();
    }

    private static void appendMembers(StringBuilder vcard, String name, List<String> members) {
        if (members != null) {
            for (String member : members) {
                vcard.append(name).append(member).append(CRLF);
            }
        }
    }
}
