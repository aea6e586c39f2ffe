/*
 * Writes a RawContactBean as one vCard 2.1 text. buildVcard first makes sure the uid is valid,
 * then appends the sync, name, phone, email, address, organization, note, website, IM, event,
 * relation, photo and account sections in that order. Every line goes out through appendLine,
 * either directly or through appendQuoted and appendCustomFields. The type-to-name maps are
 * TreeMaps, so each kind's values come out grouped in ascending type order, and custom labels are
 * sorted through a TreeMap copy.
 */
package com.huawei.contacts.sync.rawcontact;

import android.util.Base64;

import com.huawei.contacts.sync.utils.QuotedPrintableCodec;
import com.huawei.contacts.sync.utils.StringUtil;
import com.huawei.contacts.sync.utils.SyncHelper;
import com.huawei.contacts.sync.utils.VcardHelper;
import com.huawei.contacts.syncbywatchkit.tlv.HexUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * ContactVcardBuilder : build the vcard of a contact, the inverse of ContactVcardParser.
 * Every property sits on one line ending in CRLF; text values are written quoted-printable, so
 * they never hold a line break. Custom labels are the hex of their UTF-8 bytes.
 * The sync lines come first, X-HW-RESERVED1 to X-CUSTOM-PARAM and then the only UID line, so no
 * contact text comes before them; the account lines come last, the type before the HiCall data,
 * which the parser reads only for a HiCall account.
 */
public class ContactVcardBuilder {

    private static final String CRLF = "\r\n";

    /**
     * QP is appended to a bare property name and already ends in ':', so the names it is used
     * with, such as those in EMAIL_NAMES and ADDRESS_NAMES, carry no colon of their own.
     */
    private static final String QP = ";ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";

    private static final String MIMETYPE_PHONE = "vnd.android.cursor.item/phone_v2";
    private static final String MIMETYPE_EMAIL = "vnd.android.cursor.item/email_v2";
    private static final String MIMETYPE_WEBSITE = "vnd.android.cursor.item/website";
    private static final String MIMETYPE_IM = "vnd.android.cursor.item/im";
    private static final String MIMETYPE_EVENT = "vnd.android.cursor.item/contact_event";
    private static final String MIMETYPE_RELATION = "vnd.android.cursor.item/relation";

    /**
     * Phone type to property name, the types ContactVcardParser reads back as themselves.
     */
    private static final Map<Integer, String> PHONE_NAMES = new TreeMap<>();

    /**
     * Only the types listed in these maps are looked up. A typed value whose number is missing
     * from its map, such as phone type 8 or 9, writes no line.
     */
    private static final Map<Integer, String> EMAIL_NAMES = new TreeMap<>();

    private static final Map<Integer, String> ADDRESS_NAMES = new TreeMap<>();

    private static final Map<Integer, String> WEBSITE_NAMES = new TreeMap<>();

    private static final Map<Integer, String> IM_NAMES = new TreeMap<>();

    static {
        PHONE_NAMES.put(1, "TEL;HOME:");
        PHONE_NAMES.put(2, "TEL;CELL:");
        PHONE_NAMES.put(3, "TEL;WORK:");
        PHONE_NAMES.put(4, "TEL;FAX;WORK:");
        PHONE_NAMES.put(5, "TEL;FAX;HOME:");
        PHONE_NAMES.put(6, "TEL;PAGER:");
        PHONE_NAMES.put(7, "TEL:");
        PHONE_NAMES.put(10, "TEL;WORK;PREF:");
        PHONE_NAMES.put(12, "TEL;PREF:");
        PHONE_NAMES.put(13, "TEL;FAX:");
        PHONE_NAMES.put(17, "TEL;CELL;WORK:");
        PHONE_NAMES.put(20, "TEL;MSG:");
        EMAIL_NAMES.put(1, "EMAIL;HOME");
        EMAIL_NAMES.put(2, "EMAIL;WORK");
        EMAIL_NAMES.put(3, "EMAIL");
        ADDRESS_NAMES.put(1, "ADR;HOME");
        ADDRESS_NAMES.put(2, "ADR;WORK");
        ADDRESS_NAMES.put(3, "ADR");
        WEBSITE_NAMES.put(4, "URL;HOME");
        WEBSITE_NAMES.put(5, "URL;WORK");
        WEBSITE_NAMES.put(7, "URL");
        IM_NAMES.put(0, "X-AIM");
        IM_NAMES.put(1, "X-MSN");
        IM_NAMES.put(2, "X-YAHOO");
        IM_NAMES.put(3, "X-SKYPE-USERNAME");
        IM_NAMES.put(4, "X-QQ");
        IM_NAMES.put(5, "X-GOOGLE-TALK");
        IM_NAMES.put(6, "X-ICQ");
        IM_NAMES.put(7, "X-JABBER");
    }

    /**
     * A contact without a valid uid gets a new one, stored on the bean, which becomes its sync1.
     *
     * @param bean contact
     * @return vcard text, never null
     */
    public static String buildVcard(RawContactBean bean) {
        if (SyncHelper.isInvalidUuid(bean.getUid())) {
            bean.setUid(SyncHelper.getUuid());
        }
        StringBuilder vcard = new StringBuilder(1024);
        vcard.append("BEGIN:VCARD").append(CRLF).append("VERSION:2.1").append(CRLF);
        appendLine(vcard, "X-HW-VERSION:", String.valueOf(RawContactBean.CURRENT_VCARD_VERSION));
        appendSyncFields(vcard, bean);
        appendNameFields(vcard, bean);
        appendPhoneFields(vcard, bean);
        appendTypedFields(vcard, bean, MIMETYPE_EMAIL, EMAIL_NAMES);
        appendCustomFields(vcard, bean.getCustomEntry(MIMETYPE_EMAIL), "EMAIL;X-", true);
        appendAddressFields(vcard, bean);
        appendQuoted(vcard, "ORG", bean.getOrganizationByType("data1"));
        appendQuoted(vcard, "TITLE", bean.getOrganizationByType("data4"));
        appendQuoted(vcard, "NOTE", bean.getNotes());
        appendTypedFields(vcard, bean, MIMETYPE_WEBSITE, WEBSITE_NAMES);
        appendTypedFields(vcard, bean, MIMETYPE_IM, IM_NAMES);
        appendCustomFields(vcard, bean.getCustomEntry(MIMETYPE_IM), "X-CUSTOM-IM;X-", true);
        appendEventFields(vcard, bean);
        // Each relation type from 1 to 14 gets its own property name; type 3, for example, becomes
        // X-CUSTOM-RELATION-3 with the QP suffix. Relation 0 is reserved for the labelled entries
        // below.
        for (int type = 1; type <= 14; type++) {
            for (String value : values(bean.getKindByType(MIMETYPE_RELATION, type))) {
                appendQuoted(vcard, "X-CUSTOM-RELATION-" + type, value);
            }
        }
        appendCustomFields(vcard, bean.getCustomEntry(MIMETYPE_RELATION),
                "X-CUSTOM-RELATION-0;X-", true);
        appendPhotoFields(vcard, bean);
        appendAccountFields(vcard, bean);
        vcard.append("END:VCARD").append(CRLF);
        return vcard.toString();
    }

    private static void appendSyncFields(StringBuilder vcard, RawContactBean bean) {
        appendLine(vcard, "X-HW-RESERVED1:", bean.getReservedField1());
        appendLine(vcard, "X-HW-RESERVED2:", bean.getReservedField2());
        appendLine(vcard, "X-HW-RESERVED3:", bean.getReservedField3());
        // Starred order is skipped when it is empty, but times contacted only when it is null, so
        // an empty times-contacted value still writes an empty X-HW-TIMES-CONTACTED: line.
        if (!StringUtil.isNullOrEmpty(bean.getStarredOrder())) {
            appendLine(vcard, "X-HW-STARED-ORDER:", bean.getStarredOrder());
        }
        if (bean.getTimesContacted() != null) {
            appendLine(vcard, "X-HW-TIMES-CONTACTED:", bean.getTimesContacted());
        }
        // Both flags share one line, separated by ';'. For example, starred "1" with a null
        // private flag gives "X-CUSTOM-PARAM:1;".
        appendLine(vcard, "X-CUSTOM-PARAM:", nullToEmpty(bean.getStarred()) + ";"
                + nullToEmpty(bean.getIsPrivate()));
        appendLine(vcard, "UID:", bean.getUid());
    }

    private static void appendNameFields(StringBuilder vcard, RawContactBean bean) {
        appendStructured(vcard, "N", bean, "data3", "data2", "data5", "data4", "data6");
        appendStructured(vcard, "X-PHONETIC", bean, "data9", "data7", "data8");
        appendQuoted(vcard, "X-NICKNAME", bean.getNickName());
    }

    private static void appendStructured(StringBuilder vcard, String name, RawContactBean bean,
            String... keys) {
        // Parts are joined with ';' in the order of the keys, so each part keeps its position even
        // when another part is empty.
        StringBuilder value = new StringBuilder();
        boolean isEmpty = true;
        for (int i = 0; i < keys.length; i++) {
            String part = bean.getStructuredNameByType(keys[i]);
            // isEmpty stays true only when every part is null or empty; only then is the whole
            // line left out.
            isEmpty &= StringUtil.isNullOrEmpty(part);
            value.append(i == 0 ? "" : ";").append(VcardHelper.transfer(part));
        }
        if (!isEmpty) {
            appendLine(vcard, name + QP, QuotedPrintableCodec.encode(value.toString()));
        }
    }

    private static void appendPhoneFields(StringBuilder vcard, RawContactBean bean) {
        for (Map.Entry<Integer, String> phone : PHONE_NAMES.entrySet()) {
            for (String number : values(bean.getKindByType(MIMETYPE_PHONE, phone.getKey()))) {
                // Phone numbers are written plain, not quoted-printable, so oneLine keeps a line
                // break inside a number from splitting the property.
                appendLine(vcard, phone.getValue(), oneLine(number));
            }
        }
        appendCustomFields(vcard, bean.getCustomEntry(MIMETYPE_PHONE), "TEL;X-", false);
    }

    private static void appendTypedFields(StringBuilder vcard, RawContactBean bean,
            String mimetype, Map<Integer, String> names) {
        for (Map.Entry<Integer, String> type : names.entrySet()) {
            for (String value : values(bean.getKindByType(mimetype, type.getKey()))) {
                appendQuoted(vcard, type.getValue(), value);
            }
        }
    }

    private static void appendAddressFields(StringBuilder vcard, RawContactBean bean) {
        for (Map.Entry<Integer, String> type : ADDRESS_NAMES.entrySet()) {
            // A type without addresses returns null here and is skipped. Each address is written
            // as one line, with its parts joined by encodeParts.
            List<String[]> addresses = bean.getAddressByType(type.getKey());
            if (addresses != null) {
                for (String[] parts : addresses) {
                    appendLine(vcard, type.getValue() + QP, encodeParts(parts));
                }
            }
        }
        // Unlike the typed lists, getCustomAddress is iterated without a null check, so it must
        // return a map, even an empty one.
        for (Map.Entry<String, List<String[]>> custom : bean.getCustomAddress().entrySet()) {
            for (String[] parts : custom.getValue()) {
                appendLine(vcard, "ADR;X-" + hex(custom.getKey()) + QP, encodeParts(parts));
            }
        }
    }

    /**
     * Birthday 3, lunar birthday 4, anniversary 1 and other 2; dates are written plain, as the
     * parser reads all but the lunar one.
     */
    private static void appendEventFields(StringBuilder vcard, RawContactBean bean) {
        for (String date : values(bean.getKindByType(MIMETYPE_EVENT, 3))) {
            appendLine(vcard, "BDAY:", oneLine(date));
        }
        for (String date : values(bean.getKindByType(MIMETYPE_EVENT, 4))) {
            // The lunar birthday is the only event that is escaped and encoded quoted-printable;
            // the other dates pass through oneLine.
            appendLine(vcard, "X-BDAY-LUNAR:", QuotedPrintableCodec.encode(VcardHelper.transfer(date)));
        }
        for (String date : values(bean.getKindByType(MIMETYPE_EVENT, 1))) {
            appendLine(vcard, "X-CUSTOM-EVENT-1:", oneLine(date));
        }
        for (String date : values(bean.getKindByType(MIMETYPE_EVENT, 2))) {
            appendLine(vcard, "X-CUSTOM-EVENT-2:", oneLine(date));
        }
        appendCustomFields(vcard, bean.getCustomEntry(MIMETYPE_EVENT), "X-CUSTOM-EVENT-0;X-",
                false);
    }

    private static void appendPhotoFields(StringBuilder vcard, RawContactBean bean) {
        // An empty photo array writes no line, the same as null. NO_WRAP keeps the Base64 on a
        // single line, because a wrapped value would start new properties.
        if (bean.getPhoto() != null && bean.getPhoto().length > 0) {
            appendLine(vcard, "PHOTO;ENCODING=BASE64:",
                    Base64.encodeToString(bean.getPhoto(), Base64.NO_WRAP));
        }
        // The file names are tested only for null, so an empty name still writes an empty line;
        // X-CARD is skipped when it is empty.
        if (bean.getPhotoFileName() != null) {
            appendLine(vcard, "X-HW-PHOTO:", bean.getPhotoFileName());
        }
        if (bean.getCardFileName() != null) {
            appendLine(vcard, "X-HW-CARD:", bean.getCardFileName());
        }
        if (!StringUtil.isNullOrEmpty(bean.getCard())) {
            appendLine(vcard, "X-CARD:", bean.getCard());
        }
    }

    private static void appendAccountFields(StringBuilder vcard, RawContactBean bean) {
        if (!StringUtil.isNullOrEmpty(bean.getAccountType())) {
            appendLine(vcard, "X-HW-ACCOUNT-TYPE:", bean.getAccountType());
        }
        if (!StringUtil.isNullOrEmpty(bean.getAccountName())) {
            appendLine(vcard, "X-HW-ACCOUNT-NAME:", bean.getAccountName());
        }
        String hiCallFields = bean.getHiCallDeviceFields();
        // HiCall data is written whenever it is non-null, even when empty, and always after the
        // account type.
        if (hiCallFields != null) {
            appendLine(vcard, "X-HW-HICALL-DATA:", hiCallFields);
        }
    }

    /**
     * Labelled values; the quoted-printable form is the only one the parser reads for custom
     * emails, addresses, IMs and relations, the plain form the only one for phones and events.
     */
    private static void appendCustomFields(StringBuilder vcard, HashMap<String, List<String>> entries,
            String prefix, boolean isQuoted) {
        // Copying into a TreeMap sorts the labels, so the output does not follow HashMap order.
        // The map passed in must not be null.
        for (Map.Entry<String, List<String>> entry : new TreeMap<>(entries).entrySet()) {
            for (String value : entry.getValue()) {
                if (isQuoted) {
                    appendQuoted(vcard, prefix + hex(entry.getKey()), value);
                } else {
                    // Plain custom lines need their own colon, because QP supplies it only on the
                    // quoted path.
                    appendLine(vcard, prefix + hex(entry.getKey()) + ":", oneLine(value));
                }
            }
        }
    }

    private static void appendQuoted(StringBuilder vcard, String name, String value) {
        if (!StringUtil.isNullOrEmpty(value)) {
            appendLine(vcard, name + QP, QuotedPrintableCodec.encode(VcardHelper.transfer(value)));
        }
    }

    private static void appendLine(StringBuilder vcard, String name, String value) {
        // A null value still writes the line with an empty value; a bean without reserved fields,
        // for example, gets "X-HW-RESERVED1:".
        vcard.append(name).append(nullToEmpty(value)).append(CRLF);
    }

    private static String encodeParts(String[] parts) {
        StringBuilder value = new StringBuilder();
        // The parts are escaped one by one and joined with ';', and the joined text is encoded
        // once. An empty array gives an empty value.
        for (int i = 0; i < parts.length; i++) {
            value.append(i == 0 ? "" : ";").append(VcardHelper.transfer(parts[i]));
        }
        return QuotedPrintableCodec.encode(value.toString());
    }

    private static String hex(String label) {
        // The label "Ab", for example, is written as the hex of its bytes 0x41 and 0x62. A null
        // label becomes empty, so the prefix is followed directly by QP or ':'.
        return HexUtil.byteToHex(nullToEmpty(label).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Plain values end at the line end, so a line break inside one would start a new property.
     */
    private static String oneLine(String value) {
        // CR is dropped and LF becomes a space, so "a\r\nb" gives "a b".
        return nullToEmpty(value).replace("\r", "").replace("\n", " ");
    }

    private static List<String> values(List<String> values) {
        // A missing list becomes an empty one, so the loops above need no null checks.
        return values == null ? new ArrayList<>(0) : values;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
