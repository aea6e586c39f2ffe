/*
 * Turns the text of one vCard into a RawContactBean. parseVcard finds BEGIN:VCARD and reads the
 * text one CRLF-terminated line at a time. It splits each line at its first colon into a property
 * name, colon included, and a value, and stops at END:. parseFields offers every name/value pair
 * to each handler in turn. Each handler compares the name with its exact constants or custom
 * prefixes, decodes the value through the helper classes where needed, and writes into the one
 * shared bean, so a later line can depend on what an earlier line set.
 */
package com.huawei.contacts.sync.rawcontact;

import android.text.TextUtils;
import android.util.Base64;

import com.huawei.contacts.sync.utils.ContactAccountConfig;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.QuotedPrintableCodec;
import com.huawei.contacts.sync.utils.StringUtil;
import com.huawei.contacts.sync.utils.SyncHelper;
import com.huawei.contacts.sync.utils.VcardHelper;

/**
 * ContactVcardParser : parse the vcard to the contact.
 */
public class ContactVcardParser {

    /**
     * Tag passed to every HwLog call in this parser.
     */
    private static final String TAG = "ParseVCard";

    /**
     * Every property constant ends with a colon because parseVcard cuts the name up to and
     * including the first colon, and the handlers compare with equals. Parameters therefore have
     * to appear in exactly this order and spelling: N;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:
     * would match no handler and be skipped.
     */
    private static final String PROPERTY_X_HW_VERSION = "X-HW-VERSION:";
    private static final String PROPERTY_N_SIMPLE = "N:";
    /**
     * Names carrying ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8 are the ones whose values handlers
     * pass through the decoding helpers, while most of the plain variants store their value
     * unchanged.
     */
    private static final String PROPERTY_N = "N;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";

    private static final String PROPERTY_PHONETIC_NAME =
            "X-PHONETIC;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_NICKNAME = "X-NICKNAME:";
    private static final String PROPERTY_NICKNAME_DECODE = "X-NICKNAME;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";

    private static final String PROPERTY_ACCOUNT_NAME = "X-HW-ACCOUNT-NAME:";
    private static final String PROPERTY_ACCOUNT_TYPE = "X-HW-ACCOUNT-TYPE:";

    private static final String PROPERTY_EMAIL_INTERNET = "EMAIL;INTERNET:";
    private static final String PROPERTY_EMAIL_INTERNET_DECODE = "EMAIL;INTERNET;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_EMAIL_HOME = "EMAIL;HOME:";
    private static final String PROPERTY_EMAIL_HOME_DECODE = "EMAIL;HOME;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_EMAIL_WORK = "EMAIL;WORK:";
    private static final String PROPERTY_EMAIL_WORK_DECODE = "EMAIL;WORK;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_EMAIL = "EMAIL:";
    private static final String PROPERTY_EMAIL_DECODE = "EMAIL;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";

    /**
     * Prefix constants are matched with startsWith, not equals. The text after the prefix is a
     * hex-encoded label that is passed to StringUtil.hexDecode. The X- and X1- forms differ only
     * in length, so their label start offsets differ by one.
     */
    private static final String PROPERTY_X_CUSTOM_EMAIL_PREFIX = "EMAIL;X-";
    private static final String PROPERTY_X1_CUSTOM_EMAIL_PREFIX = "EMAIL;X1-";

    private static final String PROPERTY_PHONE_PREF = "TEL;PREF:";
    private static final String PROPERTY_PHONE_MSG = "TEL;MSG:";
    private static final String PROPERTY_PHONE_WORK_PREF = "TEL;WORK;PREF:";
    private static final String PROPERTY_PHONE_PREF_WORK = "TEL;PREF;WORK:";
    private static final String PROPERTY_PHONE = "TEL:";
    private static final String PROPERTY_PHONE_VOICE = "TEL;VOICE:";
    private static final String PROPERTY_PHONE_WORK = "TEL;WORK:";
    private static final String PROPERTY_PHONE_HOME = "TEL;HOME:";
    private static final String PROPERTY_PHONE_CELL = "TEL;CELL:";
    private static final String PROPERTY_PHONE_CELL_WORK = "TEL;CELL;WORK:";
    private static final String PROPERTY_PHONE_CELL_HOME = "TEL;CELL;HOME:";
    private static final String PROPERTY_PHONE_FAX = "TEL;FAX:";
    private static final String PROPERTY_PHONE_FAX_WORK = "TEL;FAX;WORK:";
    private static final String PROPERTY_PHONE_FAX_HOME = "TEL;FAX;HOME:";
    private static final String PROPERTY_PHONE_PAGER = "TEL;PAGER:";

    /**
     * Custom phone names end at the colon and carry no encoding attribute, unlike the custom
     * email, address, IM and relation names.
     */
    private static final String PROPERTY_X_CUSTOM_PHONE_PREFIX = "TEL;X-";
    private static final String PROPERTY_X1_CUSTOM_PHONE_PREFIX = "TEL;X1-";

    private static final String PROPERTY_ADR_HOME = "ADR;HOME:";
    private static final String PROPERTY_ADR_HOME_DECODE = "ADR;HOME;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_ADR_WORK = "ADR;WORK:";
    private static final String PROPERTY_ADR_WORK_DECODE = "ADR;WORK;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_ADR_OTHER = "ADR:";
    private static final String PROPERTY_ADR_OTHER_DECODE = "ADR;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";

    private static final String PROPERTY_X_CUSTOM_ADR_PREFIX = "ADR;X-";
    private static final String PROPERTY_X1_CUSTOM_ADR_PREFIX = "ADR;X1-";
    /**
     * Marks where a custom label ends in email, address, IM and relation names. The character just
     * before it is the ';' that index - 1 drops from the label.
     */
    private static final String PROPERTY_ATTRIBUTE_ENCODING = "ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";

    private static final String PROPERTY_ORG_SIMPLE = "ORG:";
    private static final String PROPERTY_ORG = "ORG;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_TITLE_SIMPLE = "TITLE:";
    private static final String PROPERTY_TITLE = "TITLE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";

    private static final String PROPERTY_NOTE_SIMPLE = "NOTE:";
    private static final String PROPERTY_NOTE = "NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";

    private static final String PROPERTY_URL_SIMPLE = "URL:";
    private static final String PROPERTY_URL = "URL;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_URL_HOME = "URL;HOME:";
    private static final String PROPERTY_URL_HOME_DECODE = "URL;HOME;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_URL_WORK = "URL;WORK:";
    private static final String PROPERTY_URL_WORK_DECODE = "URL;WORK;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";

    private static final String PROPERTY_IM_AIM = "X-AIM:";
    private static final String PROPERTY_IM_AIM_DECODE = "X-AIM;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_IM_ICQ = "X-ICQ:";
    private static final String PROPERTY_IM_ICQ_DECODE = "X-ICQ;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_IM_JABBER = "X-JABBER:";
    private static final String PROPERTY_IM_JABBER_DECODE = "X-JABBER;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_IM_MSN = "X-MSN:";
    private static final String PROPERTY_IM_MSN_DECODE = "X-MSN;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_IM_YAHOO = "X-YAHOO:";
    private static final String PROPERTY_IM_YAHOO_DECODE = "X-YAHOO;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_IM_QQ = "X-QQ:";
    private static final String PROPERTY_IM_QQ_DECODE = "X-QQ;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_IM_SKYPE = "X-SKYPE-USERNAME:";
    private static final String PROPERTY_IM_SKYPE_DECODE = "X-SKYPE-USERNAME;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_IM_GTALK = "X-GOOGLE-TALK:";
    private static final String PROPERTY_IM_GTALK_DECODE = "X-GOOGLE-TALK;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    /**
     * Prefix lengths 14 and 15, used as the label start offsets in parseImFieldsPart2.
     */
    private static final String PROPERTY_IM_CUSTOM_PREFIX = "X-CUSTOM-IM;X-";
    private static final String PROPERTY_IM_X1_CUSTOM_PREFIX = "X-CUSTOM-IM;X1-";

    private static final String PROPERTY_BIRTH = "BDAY:";
    private static final String PROPERTY_BIRTH_DECODE = "BDAY;WORK;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_LUNAR = "X-BDAY-LUNAR:";
    private static final String PROPERTY_EVENT_CUSTOM_1 = "X-CUSTOM-EVENT-1:";
    private static final String PROPERTY_EVENT_CUSTOM_2 = "X-CUSTOM-EVENT-2:";
    /**
     * Prefix lengths 19 and 20. Custom event labels run to the trailing colon instead of to an
     * encoding attribute.
     */
    private static final String PROPERTY_DATE_CUSTOM_PREFIX = "X-CUSTOM-EVENT-0;X-";
    private static final String PROPERTY_DATE_X1_CUSTOM_PREFIX = "X-CUSTOM-EVENT-0;X1-";

    /**
     * The whole Base64 payload has to sit on a single line, because parseVcard ends every value at
     * the next CRLF and does not join continuation lines.
     */
    private static final String PROPERTY_PHOTO = "PHOTO;ENCODING=BASE64:";
    private static final String PROPERTY_HW_PHOTO = "X-HW-PHOTO:";
    private static final String PROPERTY_HW_CARD = "X-HW-CARD:";
    private static final String PROPERTY_CARD = "X-CARD:";

    private static final String PROPERTY_UID = "UID:";
    private static final String PROPERTY_CONTACT_STARED_ORDER = "X-HW-STARED-ORDER:";
    private static final String PROPERTY_TIMES_CONTACTED = "X-HW-TIMES-CONTACTED:";
    private static final String PROPERTY_RESERVEDFIELD1 = "X-HW-RESERVED1:";
    private static final String PROPERTY_RESERVEDFIELD2 = "X-HW-RESERVED2:";
    private static final String PROPERTY_RESERVEDFIELD3 = "X-HW-RESERVED3:";

    /**
     * The value holds ';'-separated flags: the first is stored as starred and the second as the
     * private flag.
     */
    private static final String PROPERTY_CUSTOM = "X-CUSTOM-PARAM:";

    /**
     * Relation properties exist only in this quoted-printable form, so a plain
     * X-CUSTOM-RELATION-1: line matches no handler.
     */
    private static final String PROPERTY_RELATION_CUSTOM_1 = "X-CUSTOM-RELATION-1;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_RELATION_CUSTOM_2 = "X-CUSTOM-RELATION-2;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_RELATION_CUSTOM_3 = "X-CUSTOM-RELATION-3;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_RELATION_CUSTOM_4 = "X-CUSTOM-RELATION-4;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_RELATION_CUSTOM_5 = "X-CUSTOM-RELATION-5;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_RELATION_CUSTOM_6 = "X-CUSTOM-RELATION-6;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_RELATION_CUSTOM_7 = "X-CUSTOM-RELATION-7;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_RELATION_CUSTOM_8 = "X-CUSTOM-RELATION-8;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_RELATION_CUSTOM_9 = "X-CUSTOM-RELATION-9;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_RELATION_CUSTOM_10 = "X-CUSTOM-RELATION-10;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_RELATION_CUSTOM_11 = "X-CUSTOM-RELATION-11;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_RELATION_CUSTOM_12 = "X-CUSTOM-RELATION-12;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_RELATION_CUSTOM_13 = "X-CUSTOM-RELATION-13;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    private static final String PROPERTY_RELATION_CUSTOM_14 = "X-CUSTOM-RELATION-14;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
    /**
     * Prefix lengths 22 and 23, used as the label start offsets in parseRelationFieldsPart2.
     */
    private static final String PROPERTY_RELATION_CUSTOM_PREFIX = "X-CUSTOM-RELATION-0;X-";
    private static final String PROPERTY_RELATION_X1_CUSTOM_PREFIX = "X-CUSTOM-RELATION-0;X1-";

    /**
     * Honoured only after the bean already holds a matching account type; see parseHiCallFields.
     */
    private static final String PROPERTY_HICALL_DATA = "X-HW-HICALL-DATA:";

    /**
     * Logs the warning and hands back the given bean. This lets parseVcard log and return null in
     * one statement.
     */
    private static RawContactBean handleRawContactBean(RawContactBean rawContactBean,
            String warning) {
        HwLog.w(TAG, warning);
        return rawContactBean;
    }

    /**
     * parseVcard : begin,versionField, name field, email field, phone field,
     * end
     * @param vcard v card
     * @return vcard
     */
    public static RawContactBean parseVcard(String vcard) {
        // Returns null for null input, for a missing BEGIN:VCARD, or when no later colon exists.
        // Otherwise it returns a bean filled with every property read before END:, or before the
        // text ran out.
        if (vcard == null) {
            return handleRawContactBean(null, "[parseVCard] : vCard is null");
        }
        int vCardBegin = vcard.indexOf("BEGIN:VCARD");
        if (vCardBegin == -1) {
            return handleRawContactBean(null, "[parseVCard] rawContacts vCardBegin = -1 ");
        }
        // Adds 11, the length of BEGIN:VCARD, so the search below finds the CRLF that ends the
        // BEGIN line. That CRLF is then treated as the start of the first property line.
        vCardBegin += 11;
        int vCardEnd = vcard.length();
        int newLinePosition = vcard.indexOf("\r\n", vCardBegin);
        // One bean collects all properties; the handlers fill it in place as lines are read.
        RawContactBean rawContactBean = new RawContactBean();
        // newLinePosition always points at the CRLF just before the line being read. If no CRLF
        // follows the BEGIN marker, the loop never runs and an empty bean is returned.
        while (newLinePosition != -1 && newLinePosition <= vCardEnd) {
            // The first colon after the line start ends the property name, so a colon inside
            // parameters would cut the name short, while colons in the value are kept.
            int propertyEnd = vcard.indexOf(':', newLinePosition);
            if (propertyEnd == -1) {
                // No colon anywhere in the rest of the text gives null, and anything already
                // parsed is discarded.
                return handleRawContactBean(null, "[parseVCard] the newLine : is not found ");
            }
            // Skips the two CRLF characters and keeps the colon. For
            // "BEGIN:VCARD\r\nN:Family;Given\r\n..." the name is "N:" and the value is
            // "Family;Given".
            String name = vcard.substring(
                    newLinePosition + 2,
                    propertyEnd + 1);
            // The next CRLF both ends this value and becomes the start of the following line, so
            // each value must fit on one physical line.
            newLinePosition = vcard.indexOf("\r\n", propertyEnd + 1);

            String value;
            try {
                // When no CRLF is left, newLinePosition is -1 and substring throws. For example, a
                // vCard whose final END:VCARD lacks a trailing CRLF ends here and returns the bean
                // built so far.
                value = vcard.substring(propertyEnd + 1, newLinePosition);
            } catch (StringIndexOutOfBoundsException e) {
                HwLog.e(TAG, "Parse vcard StringIndexOutOfBoundsException.");
                return rawContactBean;
            }
            // Checked only after the value is cut, because END:VCARD splits into the name "END:"
            // and the value "VCARD". Any text after it is ignored.
            if ("END:".equals(name)) {
                break;
            }
            // Unknown names are not rejected: they pass through every handler, match none, and
            // only cause debug logging.
            parseFields(rawContactBean, name, value);
        }
        return rawContactBean;
    }

    /**
     * Every handler is called for every line, and each decides by itself whether the name belongs
     * to it. Order therefore matters only where a handler reads bean state: parseAccountFields
     * runs before parseHiCallFields, so an account type from the same line would already be
     * visible, although different names make that case impossible.
     */
    private static void parseFields(RawContactBean rawContactBean, String name, String value) {
        // parse VcardVersion
        parseVcardVersionField(rawContactBean, name, value);

        // parse name
        parseNameFields(rawContactBean, name, value);

        // parse email
        parseEmailFields(rawContactBean, name, value);

        // parse phone
        parsePhoneFields(rawContactBean, name, value);

        // parse address
        parseAddressFields(rawContactBean, name, value);

        // parse organization
        parseOrganizationFields(rawContactBean, name, value);

        // parse title
        parseTitleFields(rawContactBean, name, value);

        // parse note
        parseNoteFields(rawContactBean, name, value);

        // parse website
        parseWebSiteFields(rawContactBean, name, value);

        // parse im
        parseImFields(rawContactBean, name, value);

        // parse event
        parseEventFields(rawContactBean, name, value);

        // parse photo
        parsePhotoFields(rawContactBean, name, value);

        // parse UID
        parseUidFields(rawContactBean, name, value);

        // parse relation
        parseRelationFields(rawContactBean, name, value);

        // parse star order
        parseStaredOrderFields(rawContactBean, name, value);

        // parse times contacted
        parseTimesContactedFields(rawContactBean, name, value);

        // parse reserved 1
        parseReserved1Fields(rawContactBean, name, value);

        // parse reserved 2
        parseReserved2Fields(rawContactBean, name, value);

        // parse reserved 3
        parseReserved3Fields(rawContactBean, name, value);

        // parse custom
        parseCustomFields(rawContactBean, name, value);

        // parse account
        parseAccountFields(rawContactBean, name, value);

        // parse HiCall data
        parseHiCallFields(rawContactBean, name, value);
    }

    /**
     * An empty value is logged and skipped. Non-numeric text such as "3a" is logged and leaves the
     * version unchanged, while "3" is stored as 3.
     */
    private static void parseVcardVersionField(RawContactBean rawContactBean, String name,
            String value) {
        if (PROPERTY_X_HW_VERSION.equals(name)) {
            if (StringUtil.isNullOrEmpty(value)) {
                HwLog.w(TAG, "[parseCardVersionField -> X_HW_VERSION] value is null");
                return;
            }
            try {
                rawContactBean.setVcardVersion(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                HwLog.w(TAG, "[parseCardVersionField -> X_HW_VERSION] version is invalid "
                        + value);
            }
        }
    }

    /**
     * Handles the plain and quoted-printable structured name, the phonetic name, and both nickname
     * forms. Empty name values are skipped with a warning, but nicknames are stored even when
     * empty.
     */
    private static void parseNameFields(RawContactBean rawContactBean, String name, String value) {
        if (PROPERTY_N_SIMPLE.equals(name)) {
            if (StringUtil.isNullOrEmpty(value)) {
                HwLog.w(TAG, "[parseNameFields -> NAME_N_SIMPLE] value is null");
                return;
            }
            // VcardHelper splits the value into components; "Family;Given" gives two components
            // here.
            String[] fields = VcardHelper.parseFieldsByRevertTransferredAndSeparated(value);
            // Pads the components to at least five, because parseStructuredNameFields reads
            // indexes 0 to 4. With the example above, the last three entries come only from the
            // padding.
            String[] names = StringUtil.expendArray(fields, 5);
            parseStructuredNameFields(names, rawContactBean);
        } else if (PROPERTY_N.equals(name)) {
            if (StringUtil.isNullOrEmpty(value)) {
                HwLog.w(TAG, "[parseNameFields -> NAME_N] value is null");
                return;
            }
            // A decode failure turns the Optional into null, and null is still passed to
            // expendArray. The code relies on expendArray returning five entries even for null
            // input.
            String decoded = QuotedPrintableCodec.decode(value).orElse(null);
            String[] fields = decoded != null ? VcardHelper
                    .parseFieldsByRevertTransferredAndSeparated(decoded) : null;
            String[] names = StringUtil.expendArray(fields, 5);
            parseStructuredNameFields(names, rawContactBean);
        } else if (PROPERTY_PHONETIC_NAME.equals(name)) {
            if (StringUtil.isNullOrEmpty(value)) {
                HwLog.w(TAG, "[parseNameFields -> PHONETIC_NAME] value is null");
                return;
            }
            String decoded = QuotedPrintableCodec.decode(value).orElse(null);
            String[] fields = decoded != null ? VcardHelper
                    .parseFieldsByRevertTransferredAndSeparated(decoded) : null;
            // The phonetic value is padded to three components, which go to data9, data7 and data8
            // in that order.
            String[] phoneticNames = StringUtil.expendArray(
                    fields, 3);
            rawContactBean.setStructuredNameByType("data9",
                    phoneticNames[0]);
            rawContactBean.setStructuredNameByType("data7",
                    phoneticNames[1]);
            rawContactBean.setStructuredNameByType("data8",
                    phoneticNames[2]);
        } else if (PROPERTY_NICKNAME.equals(name)) {
            // The plain nickname is stored as is, with no escape reverting or decoding.
            rawContactBean.setNickName(value);
        } else if (PROPERTY_NICKNAME_DECODE.equals(name)) {
            // The quoted-printable nickname is reverted and decoded by VcardHelper before it is
            // stored.
            rawContactBean
                    .setNickName(VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else {
            HwLog.d(TAG, "parseNameFields else");
        }
    }

    /**
     * Maps the components in vCard N order (family, given, additional, prefix, suffix) to data3,
     * data2, data5, data4 and data6. The array must hold at least five entries.
     */
    private static void parseStructuredNameFields(String[] names, RawContactBean rawContactBean) {
        rawContactBean.setStructuredNameByType("data3",
                names[0]);
        rawContactBean.setStructuredNameByType("data2",
                names[1]);
        rawContactBean.setStructuredNameByType("data5",
                names[2]);
        rawContactBean.setStructuredNameByType("data4",
                names[3]);
        rawContactBean.setStructuredNameByType("data6",
                names[4]);
    }

    /**
     * The email names are split across two methods. Part 2 runs only when part 1 reports that the
     * name was not one of its own.
     */
    private static void parseEmailFields(RawContactBean rawContactBean, String name, String value) {
        boolean isUnhandled = parseEmailFieldsPart1(rawContactBean, name, value);
        if (isUnhandled) {
            parseEmailFieldsPart2(rawContactBean, name, value);
        }
    }

    /**
     * Returns true when the name is unmatched, so the caller can try part 2; every branch that
     * stores a value returns false.
     */
    private static boolean parseEmailFieldsPart1(RawContactBean rawContactBean, String name,
            String value) {
        // email
        if (PROPERTY_EMAIL_INTERNET.equals(name)) {
            // EMAIL;INTERNET: shares type code 3 with the bare EMAIL: handled in part 2, so both
            // end up under the same type.
            rawContactBean.setKindByType("vnd.android.cursor.item/email_v2",
                    3, value);
        } else if (PROPERTY_EMAIL_INTERNET_DECODE.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/email_v2",
                    3,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else if (PROPERTY_EMAIL_HOME.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/email_v2", 1,
                    value);
        } else if (PROPERTY_EMAIL_HOME_DECODE.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/email_v2", 1,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else {
            return true;
        }
        return false;
    }

    private static void parseEmailFieldsPart2(RawContactBean rawContactBean, String name,
            String value) {
        // Each plain form stores the raw value, and its QUOTED-PRINTABLE twin stores the decoded
        // value under the same type code.
        if (PROPERTY_EMAIL_WORK.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/email_v2", 2,
                    value);
        } else if (PROPERTY_EMAIL_WORK_DECODE.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/email_v2", 2,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else if (PROPERTY_EMAIL.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/email_v2",
                    3, value);
        } else if (PROPERTY_EMAIL_DECODE.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/email_v2",
                    3,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else if (name.startsWith(PROPERTY_X_CUSTOM_EMAIL_PREFIX)
                || name.startsWith(PROPERTY_X1_CUSTOM_EMAIL_PREFIX)) {

            // A custom email label is accepted only when the name carries the encoding attribute;
            // without it, indexOf gives -1 and the line is dropped without logging.
            int index = name.indexOf(PROPERTY_ATTRIBUTE_ENCODING);
            if (index > 0) {
                String label = "";
                try {
                    if (name.startsWith(PROPERTY_X_CUSTOM_EMAIL_PREFIX)) {
                        // Offset 8 is the length of "EMAIL;X-". For
                        // "EMAIL;X-abcd;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:" the label is
                        // "abcd", ending just before the ';' at index - 1.
                        label = name.substring(
                                8, index
                                        - 1);
                    } else {
                        label = name.substring(
                                9,
                                index
                                        - 1);
                    }
                } catch (IndexOutOfBoundsException e) {
                    // The substring can throw when the attribute starts right at the prefix end,
                    // as in "EMAIL;X-ENCODING=...". The label then stays the empty string, and the
                    // entry is still stored below.
                    HwLog.w(TAG, "[parseEmailFieldsPart2] x-label decode error");
                }
                // The value of a custom email is always decoded, because only encoded custom names
                // reach this point.
                rawContactBean.setCustomEntry("vnd.android.cursor.item/email_v2",
                        StringUtil.hexDecode(label),
                        VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
            }
        } else {
            HwLog.d(TAG, "parseEmailFieldsPart2 else");
        }
    }

    /**
     * Same two-part dispatch as the email handlers, using the phone MIME type.
     */
    private static void parsePhoneFields(RawContactBean rawContactBean, String name, String value) {
        boolean isUnhandled = parsePhoneFieldsPart1(rawContactBean, name, value);
        if (isUnhandled) {
            parsePhoneFieldsPart2(rawContactBean, name, value);
        }
    }

    /**
     * Returns true when the name is unmatched, and part 2 then tries the remaining fixed phone
     * names.
     */
    private static boolean parsePhoneFieldsPart1(RawContactBean rawContactBean, String name,
            String value) {
        if (PROPERTY_PHONE_PREF.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/phone_v2",
                    12, value);
        } else if (PROPERTY_PHONE_MSG.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/phone_v2",
                    20, value);
        } else if (PROPERTY_PHONE_WORK_PREF.equals(name) || PROPERTY_PHONE_PREF_WORK.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/phone_v2",
                    10, value);
        } else if (PROPERTY_PHONE.equals(name) || PROPERTY_PHONE_VOICE.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/phone_v2",
                    7, value);
        } else if (name.startsWith(PROPERTY_X_CUSTOM_PHONE_PREFIX)
                || name.startsWith(PROPERTY_X1_CUSTOM_PHONE_PREFIX)) {
            // Offset 6 is the length of "TEL;X-" and 7 the length of "TEL;X1-". The label runs to
            // just before the trailing colon, so "TEL;X-abcd:" gives "abcd", and the value is
            // stored without decoding.
            int labelStart = 6;
            if (name.startsWith(PROPERTY_X1_CUSTOM_PHONE_PREFIX)) {
                labelStart = 7;
            }
            String label = name.substring(labelStart, name.length()
                    - 1);
            rawContactBean
                    .setCustomEntry("vnd.android.cursor.item/phone_v2", StringUtil.hexDecode(label), value);
        } else {
            return true;
        }
        return false;
    }

    private static void parsePhoneFieldsPart2(RawContactBean rawContactBean, String name,
            String value) {
        // Each branch sends the raw value, never decoded, to setKindByType with its own type code.
        if (PROPERTY_PHONE_WORK.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/phone_v2", 3,
                    value);
        } else if (PROPERTY_PHONE_HOME.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/phone_v2", 1,
                    value);
        } else if (PROPERTY_PHONE_CELL.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/phone_v2", 2,
                    value);
        } else if (PROPERTY_PHONE_CELL_WORK.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/phone_v2",
                    17, value);
        } else if (PROPERTY_PHONE_CELL_HOME.equals(name)) {
            // TEL;CELL;HOME: is stored with code 1, the same code TEL;HOME: uses above.
            rawContactBean.setKindByType("vnd.android.cursor.item/phone_v2", 1,
                    value);
        } else if (PROPERTY_PHONE_FAX.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/phone_v2", 13,
                    value);
        } else if (PROPERTY_PHONE_FAX_WORK.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/phone_v2",
                    4, value);
        } else if (PROPERTY_PHONE_FAX_HOME.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/phone_v2",
                    5, value);
        } else if (PROPERTY_PHONE_PAGER.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/phone_v2",
                    6, value);
        } else {
            HwLog.d(TAG, "parsePhoneFieldsPart2 else");
        }
    }

    /**
     * Every fixed address variant, plain or quoted-printable, goes through the same revert, decode
     * and split helper, so both forms of a line are handled identically. HOME uses code 1, WORK
     * code 2, and bare ADR code 3.
     */
    private static void parseAddressFields(RawContactBean rawContactBean, String name, String value) {
        if (PROPERTY_ADR_HOME.equals(name)) {
            rawContactBean.setAddressByType(1,
                    VcardHelper.parseFieldsByRevertTransferredAndDecodeAndSeparated(value));
        } else if (PROPERTY_ADR_HOME_DECODE.equals(name)) {
            rawContactBean.setAddressByType(1,
                    VcardHelper.parseFieldsByRevertTransferredAndDecodeAndSeparated(value) );
        } else if (PROPERTY_ADR_WORK.equals(name)) {
            rawContactBean.setAddressByType(2,
                    VcardHelper.parseFieldsByRevertTransferredAndDecodeAndSeparated(value));
        } else if (PROPERTY_ADR_WORK_DECODE.equals(name)) {
            rawContactBean.setAddressByType(2,
                    VcardHelper.parseFieldsByRevertTransferredAndDecodeAndSeparated(value) );
        } else if (PROPERTY_ADR_OTHER.equals(name)) {
            rawContactBean.setAddressByType(3,
                    VcardHelper.parseFieldsByRevertTransferredAndDecodeAndSeparated(value));
        } else if (PROPERTY_ADR_OTHER_DECODE.equals(name)) {
            rawContactBean.setAddressByType(3,
                    VcardHelper.parseFieldsByRevertTransferredAndDecodeAndSeparated(value));
        } else if (name.startsWith(PROPERTY_X_CUSTOM_ADR_PREFIX)
                || name.startsWith(PROPERTY_X1_CUSTOM_ADR_PREFIX)) {
            // As with email, a custom address label is read only when the encoding attribute is
            // present; other custom ADR names are dropped.
            int index = name.indexOf(PROPERTY_ATTRIBUTE_ENCODING);
            if (index > 0) {
                String label = "";
                try {
                    if (name.startsWith(PROPERTY_X_CUSTOM_ADR_PREFIX)) {
                        // Offset 6 is the length of "ADR;X-". For "ADR;X-abcd;ENCODING=...:" the
                        // label is "abcd".
                        label = name.substring(
                                6,
                                index - 1);
                    } else {
                        label = name.substring(
                                7,
                                index - 1);
                    }
                } catch (IndexOutOfBoundsException e) {
                    // On failure the label stays the empty string, and the address is still stored
                    // under it.
                    HwLog.w(TAG, "[parseAddressFields] x-label decode error");
                }

                // The decoded address components are stored with the hex-decoded label through a
                // separate setter from the fixed types.
                rawContactBean.setCustomAddress(StringUtil.hexDecode(label),
                        VcardHelper.parseFieldsByRevertTransferredAndDecodeAndSeparated(value));
            }
        } else {
            HwLog.d(TAG, "parseAddressFields else");
        }
    }

    /**
     * The organization name goes to key data1 of the organization setter; the quoted-printable
     * form is decoded first.
     */
    private static void parseOrganizationFields(RawContactBean rawContactBean, String name,
            String value) {
        if (PROPERTY_ORG_SIMPLE.equals(name)) {
            rawContactBean.setOrganizationByType("data1", value);
        } else if (PROPERTY_ORG.equals(name)) {
            rawContactBean.setOrganizationByType("data1",
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else {
            HwLog.d(TAG, "parseOrganizationFields else");
        }
    }

    /**
     * The job title uses the same organization setter as ORG, with key data4, so both lines feed
     * one organization entry of the bean.
     */
    private static void parseTitleFields(RawContactBean rawContactBean, String name, String value) {
        if (PROPERTY_TITLE_SIMPLE.equals(name)) {
            rawContactBean.setOrganizationByType("data4", value);
        } else if (PROPERTY_TITLE.equals(name)) {
            rawContactBean.setOrganizationByType("data4",
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else {
            HwLog.d(TAG, "parseTitleFields else");
        }
    }

    /**
     * A later note line calls setNotes again; what that does to an earlier note depends on
     * RawContactBean.
     */
    private static void parseNoteFields(RawContactBean rawContactBean, String name, String value) {
        if (PROPERTY_NOTE_SIMPLE.equals(name)) {
            rawContactBean.setNotes(value);
        } else if (PROPERTY_NOTE.equals(name)) {
            rawContactBean.setNotes(VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else {
            HwLog.d(TAG, "parseNoteFields else");
        }
    }

    /**
     * Bare URL uses website code 7, HOME code 4 and WORK code 5. Each plain form stores the raw
     * value, and its twin stores the decoded value.
     */
    private static void parseWebSiteFields(RawContactBean rawContactBean, String name, String value) {
        if (PROPERTY_URL_SIMPLE.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/website",
                    7, value);
        } else if (PROPERTY_URL.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/website",
                    7,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else if (PROPERTY_URL_HOME.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/website",
                    4, value);
        } else if (PROPERTY_URL_HOME_DECODE.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/website",
                    4,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else if (PROPERTY_URL_WORK.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/website",
                    5, value);
        } else if (PROPERTY_URL_WORK_DECODE.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/website",
                    5,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else {
            HwLog.d(TAG, "parseWebSiteFields else");
        }
    }

    /**
     * Same two-part dispatch as email and phone, using the IM MIME type.
     */
    private static void parseImFields(RawContactBean rawContactBean, String name, String value) {
        boolean isUnhandled = parseImFieldsPart1(rawContactBean, name, value);
        if (isUnhandled) {
            parseImFieldsPart2(rawContactBean, name, value);
        }
    }

    /**
     * Returns true when none of its IM names match, so part 2 tries the rest.
     */
    private static boolean parseImFieldsPart1(RawContactBean rawContactBean, String name,
            String value) {
        if (PROPERTY_IM_AIM.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/im", 0, value);
        } else if (PROPERTY_IM_AIM_DECODE.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/im", 0,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else if (PROPERTY_IM_ICQ.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/im", 6, value);
        } else if (PROPERTY_IM_ICQ_DECODE.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/im", 6,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else if (PROPERTY_IM_JABBER.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/im", 7,
                    value);
        } else if (PROPERTY_IM_JABBER_DECODE.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/im", 7,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else if (PROPERTY_IM_MSN.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/im", 1, value);
        } else if (PROPERTY_IM_MSN_DECODE.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/im", 1,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else if (PROPERTY_IM_YAHOO.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/im", 2,
                    value);
        } else if (PROPERTY_IM_YAHOO_DECODE.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/im", 2,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else {
            return true;
        }
        return false;
    }

    /**
     * Covers the remaining named IM services and the custom IM labels.
     */
    private static void parseImFieldsPart2(RawContactBean rawContactBean, String name,
            String value) {
        if (PROPERTY_IM_QQ.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/im", 4, value);
        } else if (PROPERTY_IM_QQ_DECODE.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/im", 4,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else if (PROPERTY_IM_SKYPE.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/im", 3,
                    value);
        } else if (PROPERTY_IM_SKYPE_DECODE.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/im", 3,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else if (PROPERTY_IM_GTALK.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/im", 5,
                    value);
        } else if (PROPERTY_IM_GTALK_DECODE.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/im", 5,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else if (name.startsWith(PROPERTY_IM_CUSTOM_PREFIX)
                || name.startsWith(PROPERTY_IM_X1_CUSTOM_PREFIX)) {
            // A custom IM label is read only when the encoding attribute is present.
            int index = name.indexOf(PROPERTY_ATTRIBUTE_ENCODING);
            if (index > 0) {
                String label = "";
                try {
                    if (name.startsWith(PROPERTY_IM_CUSTOM_PREFIX)) {
                        // Offset 14 is the length of "X-CUSTOM-IM;X-". For
                        // "X-CUSTOM-IM;X-abcd;ENCODING=...:" the label is "abcd".
                        label = name.substring(
                                14, index
                                        - 1);
                    } else {
                        label = name.substring(
                                15,
                                index
                                        - 1);
                    }
                } catch (IndexOutOfBoundsException e) {
                    // On failure the label stays the empty string, and the entry is still stored.
                    HwLog.w(TAG, "[parseImFieldsPart2] x-label decode error");
                }

                rawContactBean.setCustomEntry("vnd.android.cursor.item/im", StringUtil.hexDecode(label),
                        VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
            }
        } else {
            HwLog.d(TAG, "parseImFieldsPart2 else");
        }
    }

    /**
     * BDAY: keeps the raw value. The lunar birthday is always decoded even though its name has no
     * encoding attribute. Custom events 1 and 2 are stored raw under codes 1 and 2.
     */
    private static void parseEventFields(RawContactBean rawContactBean, String name, String value) {
        if (PROPERTY_BIRTH.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/contact_event",
                    3, value);
        } else if (PROPERTY_BIRTH_DECODE.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/contact_event",
                    3,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else if (PROPERTY_LUNAR.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/contact_event",
                    4,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else if (PROPERTY_EVENT_CUSTOM_1.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/contact_event",
                    1, value);
        } else if (PROPERTY_EVENT_CUSTOM_2.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/contact_event",
                    2, value);
        } else if (name.startsWith(PROPERTY_DATE_CUSTOM_PREFIX)
                || name.startsWith(PROPERTY_DATE_X1_CUSTOM_PREFIX)) {
            // Custom event names have no encoding attribute, so the label runs from offset 19 (20
            // for X1-) to the trailing colon, and the value is stored undecoded.
            // "X-CUSTOM-EVENT-0;X-abcd:" gives "abcd".
            String label = "";
            try {
                if (name.startsWith(PROPERTY_DATE_CUSTOM_PREFIX)) {
                    label = name.substring(
                            19,
                            name.length() - 1);
                } else {
                    label = name.substring(
                            20,
                            name.length() - 1);
                }
            } catch (IndexOutOfBoundsException e) {
                HwLog.w(TAG, "[parseEventFields] x-label decode error");
            }
            rawContactBean.setCustomEntry("vnd.android.cursor.item/contact_event", StringUtil.hexDecode(label),
                    value);
        } else {
            HwLog.d(TAG, "parseEventFields else");
        }
    }

    /**
     * Handles the inline Base64 photo, the raw card value, and the photo and card file names.
     */
    private static void parsePhotoFields(RawContactBean rawContactBean, String name, String value) {
        if (PROPERTY_PHOTO.equals(name)) {
            if (!TextUtils.isEmpty(value)) {
                try {
                    // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which
                    // is caught here, and the photo stays unset.
                    rawContactBean.setPhoto(Base64.decode(value, Base64.DEFAULT));
                } catch (IllegalArgumentException e) {
                    HwLog.e(TAG, "[parsePhotoFields] Base64 parse error");
                }
            }
        } else if (PROPERTY_CARD.equals(name)) {
            // Empty card values are ignored, and non-empty ones are stored unchanged.
            if (!TextUtils.isEmpty(value)) {
                rawContactBean.setCard(value);
            }
        } else if (PROPERTY_HW_PHOTO.equals(name)) {
            // The file name is logged only when HwLog.IS_HWFLOW is set, and it is stored either
            // way.
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "[parsePhotoFields] hwPhoto = " + value);
            }
            rawContactBean.setPhotoFileName(value);
        } else if (PROPERTY_HW_CARD.equals(name)) {
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "[parsePhotoFields] hwCard = " + value);
            }
            rawContactBean.setCardFileName(value);
        } else {
            HwLog.d(TAG, "parsePhotoFields else");
        }
    }

    /**
     * When a UID line is present, the bean always receives an id: the given value if SyncHelper
     * accepts it, otherwise a newly generated one. Without a UID line, the bean's uid is left
     * untouched.
     */
    private static void parseUidFields(RawContactBean rawContactBean, String name, String value) {
        if (PROPERTY_UID.equals(name)) {
            if (SyncHelper.isInvalidUuid(value)) {
                HwLog.w(TAG, "[parseUIDFields] has unValid UUID");
                rawContactBean.setUid(SyncHelper.getUuid());
            } else {
                rawContactBean.setUid(value);
            }
        }
    }

    /**
     * Same two-part dispatch as the other multi-type fields, using the relation MIME type.
     */
    private static void parseRelationFields(RawContactBean rawContactBean, String name, String value) {
        boolean isUnhandled = parseRelationFieldsPart1(rawContactBean, name, value);
        if (isUnhandled) {
            parseRelationFieldsPart2(rawContactBean, name, value);
        }
    }

    /**
     * Relation types 1 to 9 map directly to their numbered property, and every value is decoded.
     */
    private static boolean parseRelationFieldsPart1(RawContactBean rawContactBean, String name,
            String value) {
        if (PROPERTY_RELATION_CUSTOM_1.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/relation",
                    1,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else if (PROPERTY_RELATION_CUSTOM_2.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/relation",
                    2,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else if (PROPERTY_RELATION_CUSTOM_3.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/relation", 3,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else if (PROPERTY_RELATION_CUSTOM_4.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/relation", 4,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else if (PROPERTY_RELATION_CUSTOM_5.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/relation",
                    5,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else if (PROPERTY_RELATION_CUSTOM_6.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/relation",
                    6,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else if (PROPERTY_RELATION_CUSTOM_7.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/relation",
                    7,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else if (PROPERTY_RELATION_CUSTOM_8.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/relation",
                    8,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else if (PROPERTY_RELATION_CUSTOM_9.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/relation",
                    9,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else {
            return true;
        }
        return false;
    }

    /**
     * Handles types 10 to 14 and then the custom-labelled relations.
     */
    private static void parseRelationFieldsPart2(RawContactBean rawContactBean, String name,
            String value) {
        if (PROPERTY_RELATION_CUSTOM_10.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/relation",
                    10,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else if (PROPERTY_RELATION_CUSTOM_11.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/relation",
                    11,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else if (PROPERTY_RELATION_CUSTOM_12.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/relation",
                    12,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else if (PROPERTY_RELATION_CUSTOM_13.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/relation",
                    13,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else if (PROPERTY_RELATION_CUSTOM_14.equals(name)) {
            rawContactBean.setKindByType("vnd.android.cursor.item/relation",
                    14,
                    VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
        } else if (name.startsWith(PROPERTY_RELATION_CUSTOM_PREFIX)
                || name.startsWith(PROPERTY_RELATION_X1_CUSTOM_PREFIX)) {
            // A custom relation label is read only when the encoding attribute is present.
            int index = name.indexOf(PROPERTY_ATTRIBUTE_ENCODING);
            if (index > 0) {
                String label = "";
                try {
                    if (name.startsWith(PROPERTY_RELATION_CUSTOM_PREFIX)) {
                        // Offset 22 is the length of "X-CUSTOM-RELATION-0;X-" and 23 that of the
                        // X1- form. The label ends before the ';' at index - 1.
                        label = name.substring(
                                22,
                                index - 1);
                    } else {
                        label = name.substring(
                                23,
                                index - 1);
                    }
                } catch (IndexOutOfBoundsException e) {
                    // On failure the label stays the empty string, and the relation is still
                    // stored.
                    HwLog.w(TAG, "[parseRelationFiedsPart2] x-label decode error");
                }

                rawContactBean.setCustomEntry("vnd.android.cursor.item/relation",
                        StringUtil.hexDecode(label),
                        VcardHelper.parseFieldsByRevertTransferredAndDecode(value));
            }
        } else {
            HwLog.d(TAG, "parseRelationFieldsPart2 else");
        }
    }

    /**
     * The starred order is stored only when it is non-empty, so an empty line keeps any earlier
     * value.
     */
    private static void parseStaredOrderFields(RawContactBean rawContactBean, String name,
            String value) {
        if (PROPERTY_CONTACT_STARED_ORDER.equals(name) && !TextUtils.isEmpty(value)) {
            rawContactBean.setStarredOrder(value);
        }
    }

    /**
     * Stored as the raw string with no numeric check, even when empty.
     */
    private static void parseTimesContactedFields(RawContactBean rawContactBean, String name,
            String value) {
        if (PROPERTY_TIMES_CONTACTED.equals(name)) {
            rawContactBean.setTimesContacted(value);
        }
    }

    /**
     * The three reserved fields are copied verbatim, including empty values.
     */
    private static void parseReserved1Fields(RawContactBean rawContactBean, String name,
            String value) {
        if (PROPERTY_RESERVEDFIELD1.equals(name)) {
            rawContactBean.setReservedField1(value);
        }
    }

    private static void parseReserved2Fields(RawContactBean rawContactBean, String name,
            String value) {
        if (PROPERTY_RESERVEDFIELD2.equals(name)) {
            rawContactBean.setReservedField2(value);
        }
    }

    private static void parseReserved3Fields(RawContactBean rawContactBean, String name,
            String value) {
        if (PROPERTY_RESERVEDFIELD3.equals(name)) {
            rawContactBean.setReservedField3(value);
        }
    }

    /**
     * "1;0" sets starred "1" and private "0". ";1" skips starred and sets private "1". "1;" sets
     * only starred, because String.split drops trailing empty strings.
     */
    private static void parseCustomFields(RawContactBean rawContactBean, String name, String value) {
        if (PROPERTY_CUSTOM.equals(name) && !TextUtils.isEmpty(value)) {
            String[] customParams = value.split(";");
            if (customParams.length > 0
                    && !TextUtils.isEmpty(customParams[0])) {
                rawContactBean.setStarred(customParams[0]);
                if (HwLog.IS_HWFLOW) {
                    HwLog.i(TAG, "contact starred:" + rawContactBean.getStarred());
                }
            }
            if (customParams.length > 1
                    && !TextUtils.isEmpty(customParams[1])) {
                rawContactBean.setIsPrivate(customParams[1]);
            }
        }
    }

    /**
     * Empty account type or name values are skipped with a warning, so an earlier value is kept.
     */
    private static void parseAccountFields(RawContactBean rawContactBean, String name, String value) {
        if (PROPERTY_ACCOUNT_TYPE.equals(name)) {
            if (StringUtil.isNullOrEmpty(value)) {
                HwLog.w(TAG,
                        "[parseAccountFields -> X_HW_ACCOUNT_TYPE] value is null");
                return;
            }
            rawContactBean.setAccountType(value);
        } else if (PROPERTY_ACCOUNT_NAME.equals(name)) {
            if (StringUtil.isNullOrEmpty(value)) {
                HwLog.w(TAG,
                        "[parseAccountFields -> X_HW_ACCOUNT_NAME] value is null");
                return;
            }
            rawContactBean.setAccountName(value);
        } else {
            HwLog.d(TAG, "parseAccountFields, nothing to do, name is " + name);
        }
    }

    /**
     * Reads the account type already stored in the bean, so X-HW-HICALL-DATA: is kept only when
     * the X-HW-ACCOUNT-TYPE: line comes earlier in the vCard and passes the check in
     * ContactAccountConfig.
     */
    private static void parseHiCallFields(RawContactBean rawContactBean, String name, String value) {
        if ( !ContactAccountConfig.isHiCallAccountTypeEquals(rawContactBean.getAccountType())) {
            return;
        }
        if (PROPERTY_HICALL_DATA.equals(name)) {
            // Empty data is logged and skipped. Non-empty data is passed whole to
            // setHiCallDeviceFields.
            if (StringUtil.isNullOrEmpty(value)) {
                HwLog.w(TAG, "[parseAccountFields -> X_HW_HICALL_DATA] value is null");
                return;
            }
            rawContactBean.setHiCallDeviceFields(value);
        } 
    }
}
