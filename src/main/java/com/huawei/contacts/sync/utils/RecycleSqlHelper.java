/*
 * Turns the fields of one RawContactBean into contact data rows, each a JSON object tagged with a
 * "mimetype" and filled under data-column keys, and separately counts visible rows of the recycle
 * table. Each public add method appends the rows for one kind of field to a JSONArray owned by the
 * caller, so the array's final order follows the order in which the caller invokes them. Typed
 * value lists go through addKindFieldsByTypeOperation, then a dispatch on mimetype, then a writer;
 * label-keyed maps follow a parallel custom path; address and voice-box arrays use a multi-field
 * path. Empty values are mostly dropped before any object is appended. getVisibleRawContactsSize
 * is independent of all this and only reads through a ContentResolver.
 */
package com.huawei.contacts.sync.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;

import com.huawei.contacts.sync.rawcontact.RawContactBean;
import com.huawei.contacts.sync.rawcontact.RecycleSqlConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields: every method is static and writes only into the JSONArray argument or reads
 * through the resolver, so separate calls share no state.
 */
@SuppressWarnings("SameParameterValue")
public class RecycleSqlHelper {
    /**
     * Appends one group-membership row per name in the bean's group list, with the name under
     * data1, so duplicate names give duplicate rows. The list must not be null, since the enhanced
     * for loop dereferences it; an empty list appends nothing.
     */
    public static void addGroupOperation(JSONArray jsonArray, RawContactBean rawContactBean) {
        for (String groupName : rawContactBean.getGroupNameList()) {
            JSONObject jsonObject = new JSONObject();
            // The object is put into the array before it is filled; the array holds the same
            // reference, so the keys written afterwards appear in the stored row. The same pattern
            // recurs in every writer below.
            jsonArray.put(jsonObject);
            JsonHelper.putStringToJson(jsonObject, "mimetype", "vnd.android.cursor.item/group_membership");
            JsonHelper.putStringToJson(jsonObject, "data1", groupName);
        }
    }

    /**
     * Always appends exactly one photo row, even when the bean has neither a file name nor bytes,
     * so a caller that wants no empty photo row must check before calling.
     */
    public static void addPhotoOperation(JSONArray jsonArray, RawContactBean rawContactBean) {
        JSONObject jsonObject = new JSONObject();
        jsonArray.put(jsonObject);
        JsonHelper.putStringToJson(jsonObject, "mimetype", "vnd.android.cursor.item/photo");
        JsonHelper.putStringToJson(jsonObject, "data10", rawContactBean.getPhotoFileName());
        // The raw photo bytes are Base64 encoded with NO_WRAP, giving a single line with no line
        // breaks; for the bytes {1, 2, 3} the stored value is "AQID". A null photo passes null to
        // putStringToJson instead of encoding anything.
        JsonHelper.putStringToJson(jsonObject, "data15",
                rawContactBean.getPhoto() == null
                        ? null : new String(Base64.encode(rawContactBean.getPhoto(), Base64.NO_WRAP)));
    }

    /**
     * Appends one row with the card-photo mimetype and the bean's card file name under data10;
     * like the photo row, it is appended unconditionally.
     */
    public static void addCamCardOperation(JSONArray jsonArray, RawContactBean rawContactBean) {
        JSONObject jsonObject = new JSONObject();
        jsonArray.put(jsonObject);
        JsonHelper.putStringToJson(jsonObject, "mimetype", "vnd.android.cursor.item/vnd.com.huawei.camcard.photo");
        JsonHelper.putStringToJson(jsonObject, "data10", rawContactBean.getCardFileName());
    }

    /**
     * Writes a single name row whose column keys come from structuredNameTypes rather than fixed
     * literals, so the caller decides which data column receives each of the eight values. The
     * StringUtil.isFieldEmpty check runs before the object is added, so a skipped name leaves no
     * partial row.
     */
    public static void addStructuredNameOperation(JSONArray jsonArray, String[] structuredNameTypes,
                                                  String[] structuredNameValues) {
        if (StringUtil.isFieldEmpty(structuredNameValues)) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        jsonArray.put(jsonObject);
        JsonHelper.putStringToJson(jsonObject, "mimetype", "vnd.android.cursor.item/name");
        // structuredNameTypes and structuredNameValues must both have at least 8 entries. Index 0
        // of each pairs with index 0, and so on, and a shorter array throws
        // ArrayIndexOutOfBoundsException.
        JsonHelper.putStringToJson(jsonObject, structuredNameTypes[0], structuredNameValues[0]);
        JsonHelper.putStringToJson(jsonObject, structuredNameTypes[1], structuredNameValues[1]);
        JsonHelper.putStringToJson(jsonObject, structuredNameTypes[2], structuredNameValues[2]);
        JsonHelper.putStringToJson(jsonObject, structuredNameTypes[3], structuredNameValues[3]);
        JsonHelper.putStringToJson(jsonObject, structuredNameTypes[4], structuredNameValues[4]);
        JsonHelper.putStringToJson(jsonObject, structuredNameTypes[5], structuredNameValues[5]);
        JsonHelper.putStringToJson(jsonObject, structuredNameTypes[6], structuredNameValues[6]);
        JsonHelper.putStringToJson(jsonObject, structuredNameTypes[7], structuredNameValues[7]);
    }

    /**
     * Emits phone rows grouped by type in the fixed order 2, 1, 3, 7, 12, 4, 5, 6, 20, 10, 17, 13,
     * then custom-labelled phones with type 0; within each type the numbers are sorted as strings.
     * Types outside this sequence are never read from the bean, so a number stored under any other
     * type does not reach the array.
     */
    public static void addPhoneOperation(JSONArray jsonArray, RawContactBean rawContactBean) {
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/phone_v2", 2,
                rawContactBean.getKindByType("vnd.android.cursor.item/phone_v2", 2));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/phone_v2", 1,
                rawContactBean.getKindByType("vnd.android.cursor.item/phone_v2", 1));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/phone_v2", 3,
                rawContactBean.getKindByType("vnd.android.cursor.item/phone_v2", 3));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/phone_v2", 7,
                rawContactBean.getKindByType("vnd.android.cursor.item/phone_v2", 7));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/phone_v2", 12,
                rawContactBean.getKindByType("vnd.android.cursor.item/phone_v2", 12));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/phone_v2", 4,
                rawContactBean.getKindByType("vnd.android.cursor.item/phone_v2", 4));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/phone_v2", 5,
                rawContactBean.getKindByType("vnd.android.cursor.item/phone_v2", 5));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/phone_v2", 6,
                rawContactBean.getKindByType("vnd.android.cursor.item/phone_v2", 6));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/phone_v2", 20,
                rawContactBean.getKindByType("vnd.android.cursor.item/phone_v2", 20));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/phone_v2", 10,
                rawContactBean.getKindByType("vnd.android.cursor.item/phone_v2", 10));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/phone_v2", 17,
                rawContactBean.getKindByType("vnd.android.cursor.item/phone_v2", 17));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/phone_v2", 13,
                rawContactBean.getKindByType("vnd.android.cursor.item/phone_v2", 13));
        // custom field
        addCustomFieldsOperation(jsonArray, "vnd.android.cursor.item/phone_v2", 0,
                rawContactBean.getCustomEntry("vnd.android.cursor.item/phone_v2"));
    }

    /**
     * Voice-box entries come from the bean's device custom list; a usable entry is a four-element
     * array that the voice-box writer reads as number, label, type and summary. Entries that are
     * null, of any other length, or whose label at index 1 is null are skipped without a log.
     */
    public static void addPhoneOperationForVoiceBox(JSONArray jsonArray, RawContactBean rawContactBean) {
        if (rawContactBean.getDeviceCustomList() == null) {
            return;
        }
        int size = rawContactBean.getDeviceCustomList().size();
        for (int i = 0; i < size; i++) {
            String[] customInfos = rawContactBean.getDeviceCustomList().get(i);
            if (customInfos == null || customInfos.length != 4) {
                continue;
            }
            String label = customInfos[1];
            if (label == null) {
                continue;
            }
            // Routed through the multi-field dispatcher with the phone mimetype, which ends in
            // addCustomPhonePerImpForVoiceBox; that writer ignores both the type 0 and the label
            // passed here and reads the label again from index 1 of the array.
            addCustomWithMultiFieldsPer(jsonArray, "vnd.android.cursor.item/phone_v2", 0, label, customInfos);
        }
    }

    /**
     * Appends a nickname row only when StringUtil.isNullOrEmpty reports the nickname non-empty;
     * otherwise the array is left untouched.
     */
    public static void addNickNameOperation(JSONArray jsonArray, RawContactBean rawContactBean) {
        String nickName = rawContactBean.getNickName();
        if (StringUtil.isNullOrEmpty(nickName)) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        jsonArray.put(jsonObject);
        JsonHelper.putStringToJson(jsonObject, "mimetype", "vnd.android.cursor.item/nickname");
        JsonHelper.putStringToJson(jsonObject, "data1", nickName);
    }

    /**
     * Emails go out as types 1, 2 and 3 in that order, each list sorted, followed by labelled
     * custom emails written with type 0 and the label under data3.
     */
    public static void addEmailOperation(JSONArray jsonArray, RawContactBean rawContactBean) {
        // home email
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/email_v2", 1,
                rawContactBean.getKindByType("vnd.android.cursor.item/email_v2", 1));
        // work email
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/email_v2", 2,
                rawContactBean.getKindByType("vnd.android.cursor.item/email_v2", 2));
        // other email
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/email_v2", 3,
                rawContactBean.getKindByType("vnd.android.cursor.item/email_v2", 3));

        // custom field
        addCustomFieldsOperation(jsonArray, "vnd.android.cursor.item/email_v2", 0,
                rawContactBean.getCustomEntry("vnd.android.cursor.item/email_v2"));
    }

    /**
     * Address rows use the multi-field path, so each entry is a String array rather than one
     * string, and the entries are not sorted. Types 1, 2 and 3 come first, then the labelled
     * custom addresses from getCustomAddress, each written with type 0 and its label in data3.
     */
    public static void addAddressOperation(JSONArray jsonArray, RawContactBean rawContactBean) {
        // home address
        addKindFieldsByTypeWithMultiOperation(jsonArray, "vnd.android.cursor.item/postal-address_v2",
                1, rawContactBean.getAddressByType(1));
        // work address, other address
        addKindFieldsByTypeWithMultiOperation(jsonArray, "vnd.android.cursor.item/postal-address_v2",
                2, rawContactBean.getAddressByType(2));
        addKindFieldsByTypeWithMultiOperation(jsonArray, "vnd.android.cursor.item/postal-address_v2",
                3, rawContactBean.getAddressByType(3));
        // custom field
        addCustomWithMultiFieldsOperation(jsonArray, "vnd.android.cursor.item/postal-address_v2",
                0, rawContactBean.getCustomAddress());
    }

    /**
     * Reads the company from data1 and the position from data4 of the bean's organization fields
     * and writes a single row if at least one of them is non-empty; the other one is still passed
     * to putStringToJson, null or empty as it is.
     */
    public static void addOrganizationOperation(JSONArray jsonArray, RawContactBean rawContactBean) {
        String organization = rawContactBean.getOrganizationByType("data1");
        String position = rawContactBean.getOrganizationByType("data4");
        if (StringUtil.isNullOrEmpty(organization) && StringUtil.isNullOrEmpty(position)) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        jsonArray.put(jsonObject);
        JsonHelper.putStringToJson(jsonObject, "mimetype", "vnd.android.cursor.item/organization");
        // The organization type column data2 is always written as "1", whatever the bean holds.
        JsonHelper.putStringToJson(jsonObject, "data2", String.valueOf(1));
        JsonHelper.putStringToJson(jsonObject, "data1", organization);
        JsonHelper.putStringToJson(jsonObject, "data4", position);
    }

    /**
     * Appends one note row holding the whole notes string under data1, or nothing when the notes
     * are null or empty.
     */
    public static void addNoteOperation(JSONArray jsonArray, RawContactBean rawContactBean) {
        String notes = rawContactBean.getNotes();
        if (StringUtil.isNullOrEmpty(notes)) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        jsonArray.put(jsonObject);
        JsonHelper.putStringToJson(jsonObject, "mimetype", "vnd.android.cursor.item/note");
        JsonHelper.putStringToJson(jsonObject, "data1", notes);
    }

    /**
     * Website rows are emitted for types 7, 4 and 5 only, each list sorted; there is no
     * custom-label step for websites, and the typed dispatcher stores the type under data2.
     */
    public static void addWebSiteOperation(JSONArray jsonArray, RawContactBean rawContactBean) {
        // other website, home website, work website
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/website", 7,
                rawContactBean.getKindByType("vnd.android.cursor.item/website", 7));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/website", 4,
                rawContactBean.getKindByType("vnd.android.cursor.item/website", 4));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/website", 5,
                rawContactBean.getKindByType("vnd.android.cursor.item/website", 5));
    }

    /**
     * IM rows for types 0 to 7 go through addImPerImp, which stores the type number under data5
     * and a fixed "1" under data2. The custom IM step then passes -1 as the type;
     * addCustomFieldsPer builds the IM ContactKindData with data5 as its type key and data6 as its
     * label key, so label "X" and value "abc" become data1 "abc", data5 "-1", data6 "X".
     */
    public static void addImOperation(JSONArray jsonArray, RawContactBean rawContactBean) {
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/im", 0,
                rawContactBean.getKindByType("vnd.android.cursor.item/im", 0));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/im", 1,
                rawContactBean.getKindByType("vnd.android.cursor.item/im", 1));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/im", 2,
                rawContactBean.getKindByType("vnd.android.cursor.item/im", 2));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/im", 3,
                rawContactBean.getKindByType("vnd.android.cursor.item/im", 3));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/im", 4,
                rawContactBean.getKindByType("vnd.android.cursor.item/im", 4));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/im", 5,
                rawContactBean.getKindByType("vnd.android.cursor.item/im", 5));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/im", 6,
                rawContactBean.getKindByType("vnd.android.cursor.item/im", 6));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/im", 7,
                rawContactBean.getKindByType("vnd.android.cursor.item/im", 7));
        // custom field
        addCustomFieldsOperation(jsonArray, "vnd.android.cursor.item/im", -1,
                rawContactBean.getCustomEntry("vnd.android.cursor.item/im"));
    }

    /**
     * Event types 3 and 4 bypass the list helper and write only element 0 of their lists,
     * unsorted, so any further dates of those two types are dropped. Types 1 and 2 keep every
     * entry, sorted, and labelled custom events follow with type 0.
     */
    public static void addEventOperation(JSONArray jsonArray, RawContactBean rawContactBean) {
        // only the first entry of types 3 and 4 is kept
        ArrayList<String> birthDayList = rawContactBean.getKindByType(
                "vnd.android.cursor.item/contact_event", 3);
        if ((birthDayList != null) && (birthDayList.size() > 0)) {
            // This direct call skips the TextUtils.isEmpty check in addKindFieldsByTypePer, but
            // addKindFieldsByTypePerImp still drops a null or empty first entry; in that case no
            // row of this type is appended even if later entries hold values.
            addKindFieldsByTypePerImp(jsonArray, new ContactKindData("vnd.android.cursor.item/contact_event", "data2",
                    3, "data1", birthDayList.get(0)));
        }

        ArrayList<String> lunarBirthdayList = rawContactBean.getKindByType(
                "vnd.android.cursor.item/contact_event", 4);
        if ((lunarBirthdayList != null) && (lunarBirthdayList.size() > 0)) {
            addKindFieldsByTypePerImp(jsonArray, new ContactKindData("vnd.android.cursor.item/contact_event", "data2",
                    4, "data1", lunarBirthdayList.get(0)));
        }
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/contact_event", 1,
                rawContactBean.getKindByType("vnd.android.cursor.item/contact_event", 1));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/contact_event", 2,
                rawContactBean.getKindByType("vnd.android.cursor.item/contact_event", 2));
        // custom field
        addCustomFieldsOperation(jsonArray, "vnd.android.cursor.item/contact_event", 0,
                rawContactBean.getCustomEntry("vnd.android.cursor.item/contact_event"));
    }

    /**
     * Relation rows are written for types 1 through 14 in ascending order, each list sorted, then
     * labelled custom relations follow with type 0 and the label under data3.
     */
    public static void addRelationOperation(JSONArray jsonArray, RawContactBean rawContactBean) {
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/relation", 1,
                rawContactBean.getKindByType("vnd.android.cursor.item/relation", 1));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/relation", 2,
                rawContactBean.getKindByType("vnd.android.cursor.item/relation", 2));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/relation", 3,
                rawContactBean.getKindByType("vnd.android.cursor.item/relation", 3));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/relation", 4,
                rawContactBean.getKindByType("vnd.android.cursor.item/relation", 4));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/relation", 5,
                rawContactBean.getKindByType("vnd.android.cursor.item/relation", 5));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/relation", 6,
                rawContactBean.getKindByType("vnd.android.cursor.item/relation", 6));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/relation", 7,
                rawContactBean.getKindByType("vnd.android.cursor.item/relation", 7));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/relation", 8,
                rawContactBean.getKindByType("vnd.android.cursor.item/relation", 8));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/relation", 9,
                rawContactBean.getKindByType("vnd.android.cursor.item/relation", 9));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/relation", 10,
                rawContactBean.getKindByType("vnd.android.cursor.item/relation", 10));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/relation", 11,
                rawContactBean.getKindByType("vnd.android.cursor.item/relation", 11));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/relation", 12,
                rawContactBean.getKindByType("vnd.android.cursor.item/relation", 12));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/relation", 13,
                rawContactBean.getKindByType("vnd.android.cursor.item/relation", 13));
        addKindFieldsByTypeOperation(jsonArray, "vnd.android.cursor.item/relation", 14,
                rawContactBean.getKindByType("vnd.android.cursor.item/relation", 14));
        // custom field
        addCustomFieldsOperation(jsonArray, "vnd.android.cursor.item/relation", 0,
                rawContactBean.getCustomEntry("vnd.android.cursor.item/relation"));
    }

    /*
     * 批量处理插入的基本函数，每条命令都用此函数传入
     */
    private static void addKindFieldsByTypeOperation(JSONArray jsonArray, String mimeType,
                                                     int type, ArrayList<String> dataList) {
        if ((dataList == null) || (dataList.size() <= 0)) {
            return;
        }

        // Sorts, in place, the list passed in, using natural String order, which compares
        // character by character: ["9", "10"] becomes ["10", "9"]. The rows follow this sorted
        // order, not the order the bean held.
        Collections.sort(dataList);

        int size = dataList.size();
        // Each element is dispatched on its own and empty ones are skipped one by one, so a list
        // like ["", "a"] yields a single row.
        for (int i = 0; i < size; i++) {
            addKindFieldsByTypePer(jsonArray, mimeType, type, dataList.get(i));
        }
    }
    /*
     * 批量处理插入的基本函数，每条命令都用此函数传入
     */
    private static void addKindFieldsByTypePer(JSONArray jsonArray, String mimeType, int type,
                                               String data) {
        // Null or empty strings are dropped here, before any ContactKindData is built.
        if (TextUtils.isEmpty(data)) {
            return;
        }
        // Phone, email, website, event and relation share one layout, built with data2 paired with
        // the type and data1 with the value. Any mimetype outside these six cases, such as postal
        // address, falls to default and produces no row.
        switch (mimeType) {
            case "vnd.android.cursor.item/phone_v2":
                addKindFieldsByTypePerImp(jsonArray, new ContactKindData(mimeType, "data2", type,
                        "data1", data));
                break;
            case "vnd.android.cursor.item/email_v2":
                addKindFieldsByTypePerImp(jsonArray, new ContactKindData(mimeType, "data2", type,
                        "data1", data));
                break;
            case "vnd.android.cursor.item/website":
                addKindFieldsByTypePerImp(jsonArray, new ContactKindData(mimeType, "data2", type,
                        "data1", data));
                break;
            // IM is the one case with its own writer, because its type number goes under data5
            // instead of data2.
            case "vnd.android.cursor.item/im":
                addImPerImp(jsonArray, type, data);
                break;
            case "vnd.android.cursor.item/contact_event":
                addKindFieldsByTypePerImp(jsonArray, new ContactKindData(mimeType, "data2", type,
                        "data1", data));
                break;
            case "vnd.android.cursor.item/relation":
                addKindFieldsByTypePerImp(jsonArray, new ContactKindData(mimeType, "data2", type,
                        "data1", data));
                break;
            default:
                //do nothing...
                break;
        }
    }

    /**
     * Writes one row with the mimetype, the value and the type as a decimal string under the keys
     * carried by the ContactKindData. With the arguments from addKindFieldsByTypePer, a phone of
     * type 2 with value "123" gives data1 "123" and data2 "2".
     */
    private static void addKindFieldsByTypePerImp(JSONArray jsonArray, ContactKindData data) {
        // This check is repeated here because addEventOperation calls the method directly without
        // passing through addKindFieldsByTypePer.
        if (StringUtil.isNullOrEmpty(data.getValue())) {
            return;
        }

        // The object is appended only after the check, so a skipped value never leaves an empty
        // row in the array.
        JSONObject jsonObject = new JSONObject();
        jsonArray.put(jsonObject);
        JsonHelper.putStringToJson(jsonObject, "mimetype", data.getMimetype());
        JsonHelper.putStringToJson(jsonObject, data.getKeyValue(), data.getValue());
        JsonHelper.putStringToJson(jsonObject, data.getKeyType(),
                String.valueOf(data.getType()));
    }

    /**
     * Writes an IM row with the value under data1, the type argument under data5 and a constant
     * "1" under data2; type 3 with "abc" gives data1 "abc", data5 "3", data2 "1".
     */
    private static void addImPerImp(JSONArray jsonArray, int type, String data) {
        // Negative types are rejected here in addition to empty values.
        if (StringUtil.isNullOrEmpty(data) || (type < 0)) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        jsonArray.put(jsonObject);
        JsonHelper.putStringToJson(jsonObject, "mimetype", "vnd.android.cursor.item/im");
        JsonHelper.putStringToJson(jsonObject, "data1", data);
        JsonHelper.putStringToJson(jsonObject, "data5", String.valueOf(type));
        JsonHelper.putStringToJson(jsonObject, "data2", String.valueOf(1));
    }

    /*
     * 批量处理自定义插入的基本函数，每条命令都用此函数传入
     */
    private static void addCustomFieldsOperation(JSONArray jsonArray, String mimeType, int type,
                                                 HashMap<String, List<String>> dataMap) {
        // Custom entries arrive as a map from label to a list of values; a null or empty map
        // appends nothing.
        if ((dataMap == null) || (dataMap.size() == 0)) {
            return;
        }

        // HashMap iteration order is unspecified, so rows for different labels may come out in any
        // order. Unlike the typed lists, the values here are not sorted and keep their list order
        // within a label.
        for (Map.Entry<String, List<String>> entry : dataMap.entrySet()) {
            String label = entry.getKey();
            List<String> values = entry.getValue();
            if ((values == null) || (values.size() <= 0)) {
                continue;
            }

            // Each value of a label becomes its own row repeating that label; empty values are
            // dropped in addCustomFieldsPer.
            for (String data : values) {
                addCustomFieldsPer(jsonArray, mimeType, type, label, data);
            }
        }
    }

    /*
     * 保存自定义项的处理过程
     */
    private static void addCustomFieldsPer(JSONArray jsonArray, String mimeType, int type,
                                           String label, String data) {
        // Null or empty values are dropped before the switch, so a label is never written without
        // a value.
        if (TextUtils.isEmpty(data)) {
            return;
        }

        // Only phone, email, IM, relation and event produce a row; any other mimetype reaches
        // default and is dropped, so this switch has no website case, unlike
        // addKindFieldsByTypePer.
        switch (mimeType) {
            case "vnd.android.cursor.item/phone_v2":
                ContactKindData phoneKindData = new ContactKindData(mimeType, "data2", type,
                        "data1", data);
                phoneKindData.setKeyLabel("data3");
                phoneKindData.setLabel(label);
                addCustomFieldsPerImp(jsonArray, phoneKindData);
                break;
            case "vnd.android.cursor.item/email_v2":
                ContactKindData emailKindData = new ContactKindData(mimeType, "data2", type,
                        "data1", data);
                emailKindData.setKeyLabel("data3");
                emailKindData.setLabel(label);
                addCustomFieldsPerImp(jsonArray, emailKindData);
                break;
            // For IM, data5 is the type key and data6 the label key, matching the data5 type
            // column written by addImPerImp; the other four kinds use data2 for the type and data3
            // for the label.
            case "vnd.android.cursor.item/im":
                ContactKindData imKindData = new ContactKindData(mimeType, "data5", type,
                        "data1", data);
                imKindData.setKeyLabel("data6");
                imKindData.setLabel(label);
                addCustomFieldsPerImp(jsonArray, imKindData);
                break;
            case "vnd.android.cursor.item/relation":
                ContactKindData relationKindData = new ContactKindData(mimeType, "data2", type,
                        "data1", data);
                relationKindData.setKeyLabel("data3");
                relationKindData.setLabel(label);
                addCustomFieldsPerImp(jsonArray, relationKindData);
                break;
            case "vnd.android.cursor.item/contact_event":
                ContactKindData eventKindData = new ContactKindData(mimeType, "data2", type,
                        "data1", data);
                eventKindData.setKeyLabel("data3");
                eventKindData.setLabel(label);
                addCustomFieldsPerImp(jsonArray, eventKindData);
                break;
            default:
                //do nothing...
                break;
        }
    }

    /*
     * 保存自定义项的真实处理过程
     */
    private static void addCustomFieldsPerImp(JSONArray jsonArray, ContactKindData data) {
        // Same layout as addKindFieldsByTypePerImp plus the label under the label key; only the
        // value is checked for emptiness, and the label is passed on as it is.
        String value = data.getValue();
        if (StringUtil.isNullOrEmpty(value)) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        jsonArray.put(jsonObject);
        JsonHelper.putStringToJson(jsonObject, "mimetype", data.getMimetype());
        JsonHelper.putStringToJson(jsonObject, data.getKeyValue(), value);
        JsonHelper.putStringToJson(jsonObject, data.getKeyType(),
                String.valueOf(data.getType()));
        JsonHelper.putStringToJson(jsonObject, data.getKeyLabel(), data.getLabel());
    }

    /**
     * Unlike the single-value path, the list of field arrays is neither sorted nor filtered here;
     * each array goes straight to the mimetype dispatcher.
     */
    private static void addKindFieldsByTypeWithMultiOperation(JSONArray jsonArray, String mimeType,
                                                              int type, ArrayList<String[]> dataFieldsList) {
        if ((dataFieldsList == null) || (dataFieldsList.size() == 0)) {
            return;
        }

        int size = dataFieldsList.size();
        for (int i = 0; i < size; i++) {
            addKindFieldsByTypeWithMultiPer(jsonArray, mimeType, type, dataFieldsList.get(i));
        }
    }

    private static void addKindFieldsByTypeWithMultiPer(JSONArray jsonArray, String mimeType,
                                                        int type, String[] value) {
        // Only the postal-address mimetype produces a row; any other mimetype does nothing.
        switch (mimeType) {
            case "vnd.android.cursor.item/postal-address_v2":
                addAddressPerImp(jsonArray, type, value);
                break;

            default:
                // do nothing
        }
    }

    /**
     * 保存地址的基本函数。该函数将联系人地址项转成如下JSON对象：
     *
     *<pre>
     *  |-----------|------------------|
     *  | 下标      | 对应的键          |
     *  |-----------|------------------|
     *  |    0      |  data5           |
     *  |    1      |  data6           |
     *  |    2      |  data4           |
     *  |    3      |  data7           |
     *  |    4      |  data8           |
     *  |    5      |  data9           |
     *  |    6      |  data10          |
     *  |-----------|------------------|
     * </pre>
     *
     * 地址类型写入data2。
     *
     * @param jsonArray  JSON 数组容器
     * @param type       所要处理的地址类型：家庭，工作，其他等
     * @param dataFields 地址项数据。
     */
    private static void addAddressPerImp(JSONArray jsonArray, int type, String[] dataFields) {
        // Once an array passes StringUtil.isFieldEmpty, it must hold at least seven entries,
        // because indices 0 to 6 are read without a length check; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        if (StringUtil.isFieldEmpty(dataFields)) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        jsonArray.put(jsonObject);
        JsonHelper.putStringToJson(jsonObject, "mimetype", "vnd.android.cursor.item/postal-address_v2");
        JsonHelper.putStringToJson(jsonObject, "data5", dataFields[0]);
        JsonHelper.putStringToJson(jsonObject, "data6", dataFields[1]);
        JsonHelper.putStringToJson(jsonObject, "data4", dataFields[2]);
        JsonHelper.putStringToJson(jsonObject, "data7", dataFields[3]);
        JsonHelper.putStringToJson(jsonObject, "data8", dataFields[4]);
        JsonHelper.putStringToJson(jsonObject, "data9", dataFields[5]);
        JsonHelper.putStringToJson(jsonObject, "data10", dataFields[6]);
        // The type is written last as a decimal string, so type 3 from addAddressOperation gives
        // data2 "3"; unlike the custom address writer, no data3 label is written here.
        JsonHelper.putStringToJson(jsonObject, "data2", String.valueOf(type));
    }

    /**
     * 保存自定义项。
     *
     * @param jsonArray  JSON数组容器
     * @param mimeType   数据类型
     * @param type       类型值
     * @param dataMap    标签到数据项数组的映射。
     */
    private static void addCustomWithMultiFieldsOperation(JSONArray jsonArray, String mimeType, int type,
                                                          HashMap<String, List<String[]>> dataMap) {
        // The map goes from label to a list of field arrays; a null or empty map appends nothing,
        // a label with a null or empty list is skipped, and labels come out in unspecified HashMap
        // order.
        if ((dataMap == null) || (dataMap.size() == 0)) {
            return;
        }

        for (Map.Entry<String, List<String[]>> entry : dataMap.entrySet()) {
            String label = entry.getKey();
            List<String[]> values = entry.getValue();

            if ((values == null) || (values.size() <= 0)) {
                continue;
            }

            for (String[] data : values) {
                addCustomWithMultiFieldsPer(jsonArray, mimeType, type, label, data);
            }
        }
    }

    private static void addCustomWithMultiFieldsPer(JSONArray jsonArray, String mimeType, int type,
                                                    String label, String[] value) {
        // This dispatcher serves both custom addresses and voice-box phones; only the address case
        // uses the type and label arguments.
        switch (mimeType) {
            case "vnd.android.cursor.item/postal-address_v2":
                addCustomAddressPerImp(jsonArray, type, label, value);
                break;
            case "vnd.android.cursor.item/phone_v2":
                // Neither type nor label is passed on, because the voice-box writer reads
                // everything it needs from the array itself.
                addCustomPhonePerImpForVoiceBox(jsonArray, value);
                break;
            default:
                // do nothing
        }
    }

    /**
     * 保存自定义地址，下标与键的对应同 addAddressPerImp，另将标签写入data3。
     *
     * @param jsonArray  JSON 数组容器
     * @param type       所要处理的地址类型
     * @param label      地址标签。
     * @param dataFields 地址项数据。
     */
    private static void addCustomAddressPerImp(JSONArray jsonArray, int type, String label, String[] dataFields) {
        // Has the same seven-entry requirement as addAddressPerImp and adds the label under data3;
        // with the type 0 used by addAddressOperation, the row carries data2 "0".
        if (StringUtil.isFieldEmpty(dataFields)) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        jsonArray.put(jsonObject);
        JsonHelper.putStringToJson(jsonObject, "mimetype", "vnd.android.cursor.item/postal-address_v2");
        JsonHelper.putStringToJson(jsonObject, "data5", dataFields[0]);
        JsonHelper.putStringToJson(jsonObject, "data6", dataFields[1]);
        JsonHelper.putStringToJson(jsonObject, "data4", dataFields[2]);
        JsonHelper.putStringToJson(jsonObject, "data7", dataFields[3]);
        JsonHelper.putStringToJson(jsonObject, "data8", dataFields[4]);
        JsonHelper.putStringToJson(jsonObject, "data9", dataFields[5]);
        JsonHelper.putStringToJson(jsonObject, "data10", dataFields[6]);
        JsonHelper.putStringToJson(jsonObject, "data2", String.valueOf(type));
        JsonHelper.putStringToJson(jsonObject, "data3", label);
    }

    /**
     * 保存语音信箱。
     *
     * 数据项为：[号码, 标签, 类型, 摘要]
     *
     * @param jsonArray json数组容器
     * @param dataFields 语音信箱数据项
     */
    private static void addCustomPhonePerImpForVoiceBox(JSONArray jsonArray, String[] dataFields) {
        // Reads the array as [number, label, type, summary]; addPhoneOperationForVoiceBox passes
        // only four-element arrays, so indices 0 to 3 exist. An array that StringUtil.isFieldEmpty
        // reports empty appends nothing.
        if (StringUtil.isFieldEmpty(dataFields)) {
            return;
        }

        // A missing type or summary only logs a warning listing the label, type and summary,
        // without the number at index 0; the row is still appended with whatever those entries
        // hold.
        if (TextUtils.isEmpty(dataFields[2]) || TextUtils.isEmpty(dataFields[3])) {
            HwLog.w("RecycleSQLHelper", "label = " + dataFields[1] + "; type = " + dataFields[2] +
                    "; summary = " + dataFields[3]);
        }

        JSONObject jsonObject = new JSONObject();
        jsonArray.put(jsonObject);
        JsonHelper.putStringToJson(jsonObject, "mimetype", "vnd.android.cursor.item/phone_v2");
        // The phone type is forced to "0", the label goes to data3 and the number to data1, while
        // the voice-box type and summary strings are stored in data7 and data8.
        JsonHelper.putStringToJson(jsonObject, "data2", String.valueOf(0));
        JsonHelper.putStringToJson(jsonObject, "data3", dataFields[1]);
        JsonHelper.putStringToJson(jsonObject, "data1", dataFields[0]);
        JsonHelper.putStringToJson(jsonObject, "data7", dataFields[2]);
        JsonHelper.putStringToJson(jsonObject, "data8", dataFields[3]);
    }

    /**
     * Get the total number of records which are visible.
     *
     * @param contentResolver Contacts database resolver.
     * @return The total number, or -1 if the query returned no cursor.
     */
    public static int getVisibleRawContactsSize(ContentResolver contentResolver) {
        // Only raw_contact_id is projected, because the method needs just the number of rows, not
        // any column values.
        String[] projection = new String[]{"raw_contact_id"};
        // The account type is bound through the ? placeholder rather than concatenated, so
        // characters in it cannot change the selection text.
        String selection = "deleted=0 AND delete_account=?";
        // The selection keeps rows whose deleted column is 0 and whose delete_account equals the
        // value from ContactAccountConfig.getContactAccountNameType(), so only rows for that one
        // account value are counted.
        String[] args = new String[]{ContactAccountConfig.getContactAccountNameType()};
        Cursor cursor = null;
        // -1 stays as the result when query returns a null cursor, which lets callers tell a
        // failed query apart from an empty result of 0.
        int count = -1;
        try {
            // If query or getCount throws, the exception reaches the caller after the finally
            // block has closed any cursor that was opened.
            cursor = contentResolver.query(RecycleSqlConstants.RecycleUri.CONTENT_URI, projection, selection, args, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } finally {
            // Closing in finally releases the cursor on both the normal and the exceptional path.
            if (cursor != null) {
                cursor.close();
            }
        }

        // The count is logged only when the HwLog.IS_HWDBG flag is set; the return value is the
        // same either way.
        if (HwLog.IS_HWDBG) {
            HwLog.d("RecycleSQLHelper", "[getVisibleRawContactsSize] query count = " + count);
        }
        return count;
    }
}
