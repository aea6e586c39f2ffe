/*
 * Rebuilds RawContactBean records from rows of the recycle content URI. buildLocalContact queries
 * that URI, but only when the fill status is WHOLE. For each raw_contact_id it creates or reuses a
 * bean in the caller's map and fills it in three steps: first from plain cursor columns, then from
 * an unstructured JSON column (photo and card), and last from a backup JSON whose data array is
 * sent by mimetype to per-kind setters. The caller's map is the shared state: it is changed in
 * place and then turned into the returned list, ordered by the requested ids when any were given.
 */
package com.huawei.contacts.sync.rawcontact;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;

import com.huawei.android.hicloud.sync.exception.SyncAplicationException;
import com.huawei.contacts.sync.utils.ContactAccountConfig;
import com.huawei.contacts.sync.utils.ContactUnStructData;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.IoUtil;
import com.huawei.contacts.sync.utils.JsonHelper;
import com.huawei.contacts.sync.utils.ParseHelper;
import com.huawei.contacts.sync.utils.StringUtil;
import com.huawei.contacts.sync.utils.SyncHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless helper made only of static methods; all per-call state lives in the map the caller
 * passes in.
 */
public class RecycleLocalBuilder {
    /**
     * A null or empty rawContactIds means no id filter, so every recycle row for the account is
     * read and every map value is returned. Otherwise only the listed ids are queried and
     * returned, in array order. The map may already hold beans from other sources; those are kept
     * and also returned in the all case.
     */
    public static List<RawContactBean> buildLocalContact(Context context, String[] rawContactIds,
                                                  Map<String, RawContactBean> currentContacts,
                                                  SyncHelper.FillStatus fillStatus) throws SyncAplicationException {
        boolean isAllFlag = rawContactIds == null || rawContactIds.length == 0;
        String joinedIds = null;
        if (!isAllFlag) {
            // The joined ids are placed directly into the IN clause by
            // buildSelectionForRawContact; in the all case joinedIds stays null and is only
            // logged.
            joinedIds = StringUtil.arrayToStringForId(rawContactIds, ",");
        }
        if (HwLog.IS_HWFLOW) {
            HwLog.i("RecycleLocalBuilder", "[buildLocalContact] recycle rawContactIds = " + joinedIds);
        }

        // The fill must run before the sort, because the sort only reads from the map and would
        // miss beans this call creates.
        buildWithDeletedRawContact(context, isAllFlag, joinedIds, currentContacts, fillStatus);
        return sortWithRawContactIds(isAllFlag, rawContactIds, currentContacts);
    }

    /**
     * Fills the map from the recycle provider. A fill status other than WHOLE returns at once,
     * leaving the map untouched, so the caller still gets whatever beans were already present. A
     * null cursor throws 20066. Any SyncAplicationException thrown while a row is copied stops the
     * loop, leaving earlier rows filled and the current bean partly filled. The finally block
     * still closes the cursor.
     */
    private static void buildWithDeletedRawContact(Context context, boolean isAllFlag, String joinedIds,
                                                   Map<String, RawContactBean> currentContacts,
                                                   SyncHelper.FillStatus fillStatus) throws SyncAplicationException {
        if (!SyncHelper.FillStatus.WHOLE.equals(fillStatus)) {
            if (HwLog.IS_HWFLOW) {
                HwLog.i("RecycleLocalBuilder", "[buildWithDeletedRawContact] " +
                        "recycle rawContact only fill full once");
            }
            return;
        }
        Cursor cursor = null;
        String selection = buildSelectionForRawContact(joinedIds, isAllFlag);
        // The single ? in the selection, the delete_account test, is bound to the configured
        // account name/type string.
        String[] selectionArgs = {ContactAccountConfig.getContactAccountNameType()};
        try {
            cursor = context.getContentResolver().query(RecycleSqlConstants.RecycleUri.CONTENT_URI,
                    RecycleSqlConstants.sRecycleRawContactProjection, selection, selectionArgs, "raw_contact_id");
            if (cursor == null) {
                HwLog.e("RecycleLocalBuilder", "[buildWithDeletedRawContact] cursor return null");
                throw new SyncAplicationException(20066, "RecycleLocalBuilder buildWithDeletedRawContact, " +
                        "cursor return null");
            }
            if (cursor.moveToFirst()) {
                do {
                    // Column 1 is the map key; column 15 is only logged here and is stored as
                    // dirty later by setContactFieldsWithDeletedRawContactCursor.
                    String id = cursor.getString(1);
                    String dirty = cursor.getString(15);
                    if (HwLog.IS_HWFLOW) {
                        HwLog.i("RecycleLocalBuilder", "[buildWithDeletedRawContact] id = " + id +
                                "; dirty = " + dirty);
                    }
                    RawContactBean contact = null;
                    // A bean already marked full is skipped. New beans from fillCurrentContact are
                    // marked full at once, so when an id appears in two rows only the first row
                    // fills it and the second is skipped.
                    if (currentContacts.get(id) != null && currentContacts.get(id).isFillFullData()) {
                        continue;
                    } else {
                        contact = fillCurrentContact(currentContacts, id);
                    }
                    setContactFieldsWithDeletedRawContactCursor(context, cursor, contact);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the bean for id, adding a new one to the shared map if none exists. An existing bean
     * reaches this method only when it is not yet full; it is reused as-is and its full flag is
     * left unchanged, with a warning. A new bean gets state -1, the full flag and FillStatus
     * WHOLE. The WHOLE status matters later: setContactFieldsWithDataJson skips names only for
     * beans whose status is NAME.
     */
    private static RawContactBean fillCurrentContact(Map<String, RawContactBean> currentContacts, String id) {
        RawContactBean contact;
        if (currentContacts.get(id) != null) {
            contact = currentContacts.get(id);
            if (!contact.isFillFullData()) {
                HwLog.w("RecycleLocalBuilder", "[buildWithDeletedRawContact] repeated once : " + id);
            }
        } else {
            contact = new RawContactBean();
            contact.setId(id);
            currentContacts.put(id, contact);
            contact.setBeanState(-1);
            contact.setFillFullData(true);
            contact.setFillStatus(SyncHelper.FillStatus.WHOLE);
        }
        return contact;
    }

    /**
     * Builds the WHERE clause. Rows with deleted=0 are always kept; rows with deleted=1 are kept
     * only when dirty=1. For joinedIds "5,9" the result is: raw_contact_id IN (5,9) AND (deleted=0
     * OR (deleted=1 AND dirty=1)) AND delete_account=? — and when isAllFlag is set, the IN part
     * and its AND are left out.
     */
    private static String buildSelectionForRawContact(String joinedIds, boolean isAllFlag) {
        StringBuilder builder = new StringBuilder(1024);
        if (!isAllFlag) {
            builder.append("raw_contact_id");
            builder.append(" IN (");
            builder.append(joinedIds);
            builder.append(") AND ");
        }
        builder.append("(");
        builder.append("deleted").append("=0 OR (").
                append("deleted").append("=1 AND ").
                append("dirty").append("=1)) AND ");
        builder.append("delete_account").append("=?");
        return builder.toString();
    }

    /**
     * Copies one recycle row into the bean. Unstructured data (photo, card) is applied before the
     * backup JSON, and a missing backup JSON throws 20067 after those fields are already set.
     */
    private static void setContactFieldsWithDeletedRawContactCursor(Context context, Cursor cursor,
                                                                    RawContactBean contact) throws SyncAplicationException {
        contact.setUid(cursor.getString(11));
        contact.setGuid(cursor.getString(12));
        contact.setUnStructUid(cursor.getString(13));
        contact.setVersion(cursor.getString(16));
        contact.setDirty(cursor.getString(15));
        // 1L is both the fallback given to parseLong and the value that triggers the warning, so a
        // stored recycle time of exactly 1 is also logged. Either way the value is stored.
        long recycleTime = ParseHelper.parseLong(cursor.getString(3), 1L);
        if (recycleTime == 1L) {
            HwLog.w("RecycleLocalBuilder", "[setContactFieldsWithDeletedRawContactCursor] INVALID_VALUE");
        }
        contact.setRecycleTime(recycleTime);
        // State -1 is set here again because a reused bean from the map may carry a different
        // state; a new bean already has -1.
        contact.setBeanState(-1);
        buildRecycleUnStructData(cursor.getString(17), contact);
        String backupJson = cursor.getString(8);
        buildRecycleRawContactWithJson(context, backupJson, contact);
    }

    /**
     * Reads column 17's JSON, grouped by mimetype. Only the first entry of the photo group and of
     * the camcard photo group is used. For each, data10 and data14 become the file names and
     * data15 is Base64-decoded. The photo keeps the decoded bytes, while the card keeps only the
     * SHA-256 of its bytes. A bad Base64 string is logged and skipped, so the file names set just
     * before stay set, and the photo or card keeps its earlier value.
     */
    private static void buildRecycleUnStructData(String unStructJson, RawContactBean contact)
            throws SyncAplicationException {
        Map<String, List<ContactUnStructData>> jsonMap = JsonHelper.parseUnStructJson(unStructJson);
        List<ContactUnStructData> unStructDataList = new ArrayList<ContactUnStructData>(10);
        if (jsonMap.containsKey("vnd.android.cursor.item/photo")) {
            unStructDataList = jsonMap.get("vnd.android.cursor.item/photo");
            if (unStructDataList.size() > 0) {
                ContactUnStructData unstructData = unStructDataList.get(0);
                contact.setPhotoFileName(unstructData.getData10());
                contact.setLocalPhotoFileName(unstructData.getData14());
                try {
                    contact.setPhoto(unstructData.getData15() == null ? null :
                            Base64.decode(unstructData.getData15(), Base64.DEFAULT));
                } catch (IllegalArgumentException e) {
                    HwLog.e("RecycleLocalBuilder", "[buildRecycleUnStructData] Base64 parse error photo");
                }
            }
        }
        if (jsonMap.containsKey(
                "vnd.android.cursor.item/vnd.com.huawei.camcard.photo")) {
            unStructDataList = jsonMap.get("vnd.android.cursor.item/vnd.com.huawei.camcard.photo");
            if (unStructDataList.size() > 0) {
                ContactUnStructData unstructData = unStructDataList.get(0);
                contact.setCardFileName(unstructData.getData10());
                contact.setLocalCardFileName(unstructData.getData14());
                try {
                    byte[] card = unstructData.getData15() != null ?
                            Base64.decode(unstructData.getData15(), Base64.DEFAULT) : null;
                    contact.setCard(card != null ? IoUtil.getByteArraySha256(card) : null);
                } catch (IllegalArgumentException e) {
                    HwLog.e("RecycleLocalBuilder", "[buildRecycleUnStructData] Base64 parse error camcard");
                }
            }
        }
    }

    /**
     * Checks the backup JSON in a fixed order: empty or null text throws 20067, unparsable text
     * throws 200681, and a missing or non-array "data" throws 200691. The four scalar fields are
     * set only after all three checks pass, so a failing row changes none of them.
     */
    private static void buildRecycleRawContactWithJson(Context context, String backupJson, RawContactBean contact)
            throws SyncAplicationException {
        if (TextUtils.isEmpty(backupJson)) {
            HwLog.e("RecycleLocalBuilder", "[buildRawContactWithJSON] json is null.");
            throw new SyncAplicationException(20067, "RecycleLocalBuilder buildRawContactWithJSON, json is null.");
        }
        JSONObject json;
        JSONArray dataArray;
        try {
            json = new JSONObject(backupJson);
        } catch (JSONException e) {
            HwLog.e("RecycleLocalBuilder", "[buildRawContactWithJSON] can not create json.");
            throw new SyncAplicationException(200681, "RecycleLocalBuilder buildRawContactWithJSON, " +
                    "can not create json.");
        }
        try {
            dataArray = json.getJSONArray("data");
        } catch (JSONException e) {
            HwLog.e("RecycleLocalBuilder", "[buildRawContactWithJSON] data is not array.");
            throw new SyncAplicationException(200691, "RecycleLocalBuilder buildRawContactWithJSON, data is not array.");
        }
        contact.setStarred(JsonHelper.getStringFromJson(json, "starred"));
        contact.setTimesContacted(JsonHelper.getStringFromJson(json, "times_contacted"));
        contact.setStarredOrder(JsonHelper.getStringFromJson(json, "starred_order"));
        contact.setIsPrivate(JsonHelper.getStringFromJson(json, "is_private"));
        buildRecycleDataWithJson(context, dataArray, contact);
    }

    /**
     * Walks the data array in order. Elements that are not JSON objects are logged and skipped,
     * and the remaining ones are still processed. Later rows of the same mimetype go through the
     * same setters, so what a repeat does depends on RawContactBean's setters.
     */
    private static void buildRecycleDataWithJson(Context context, JSONArray dataArray, RawContactBean contact) {
        if (dataArray == null || dataArray.length() == 0) {
            HwLog.w("RecycleLocalBuilder", "[buildRecycleDataWithJson] array is null.");
            return;
        }
        int length = dataArray.length();
        String mimeType = "";
        JSONObject data = null;
        for (int i = 0; i < length; i++) {
            try {
                data = dataArray.getJSONObject(i);
            } catch (JSONException e) {
                HwLog.e("RecycleLocalBuilder", "[buildRecycleDataWithJson] no json in data.");
                continue;
            }
            // The mimetype may come back empty or null; such a row falls through to the logged
            // default branch of the dispatcher.
            mimeType = JsonHelper.getStringFromJson(data, "mimetype");
            setContactFieldsWithDataJson(context, mimeType, data, contact);
        }
    }

    /**
     * Sends one data row to its setter by exact mimetype match; any other mimetype, the photo type
     * included, is logged and ignored. Name rows are dropped for beans whose fill status is NAME,
     * so a name set elsewhere on such a bean is not overwritten from the backup.
     */
    private static void setContactFieldsWithDataJson(Context context, String mimeType, JSONObject data,
                                                     RawContactBean contact) {
        if ("vnd.android.cursor.item/phone_v2".equals(mimeType)) {
            setPhoneFields(data, contact);
        } else if ("vnd.android.cursor.item/name".equals(mimeType)
                && !SyncHelper.FillStatus.NAME.equals(contact.getFillStatus())) {
            setStructuredName(data, contact);
        } else if ("vnd.android.cursor.item/nickname".equals(mimeType)) {
            setNickname(data, contact);
        } else if ("vnd.android.cursor.item/email_v2".equals(mimeType)) {
            setEmailFields(data, contact);
        } else if ("vnd.android.cursor.item/postal-address_v2".equals(mimeType)) {
            setAddressFields(data, contact);
        } else if ("vnd.android.cursor.item/organization".equals(mimeType)) {
            setOrganizationFields(data, contact);
        } else if ("vnd.android.cursor.item/note".equals(mimeType)) {
            setNotesFields(data, contact);
        } else if ("vnd.android.cursor.item/website".equals(mimeType)) {
            setWebSiteFields(data, contact);
        } else if ("vnd.android.cursor.item/im".equals(mimeType)) {
            setImFields(data, contact);
        } else if ("vnd.android.cursor.item/contact_event".equals(mimeType)) {
            setEventFields(data, contact);
        } else if ("vnd.android.cursor.item/relation".equals(mimeType)) {
            setRelationFields(data, contact);
        } else if ("vnd.android.cursor.item/group_membership".equals(mimeType)) {
            setGroupFields(data, contact);
        } else {
            if (HwLog.IS_HWFLOW) {
                HwLog.i("RecycleLocalBuilder", "[setContactFieldsWithDataJson] default");
            }
        }
    }

    /**
     * Phone kind is read from data2, with 2 passed as the default when it is absent. An empty
     * number drops the row. The kind is tried first against part 1 (7, 1, 3, 12, 20, 10) and then
     * part 2 (2, 17, 13, 4, 5, 6). Only kinds matched by neither part reach the custom handler,
     * which acts only on kind 0. For example, kind 8 passes all three steps and is never stored.
     */
    private static void setPhoneFields(JSONObject data, RawContactBean contact) {
        int kind = JsonHelper.getIntFromJson(data, "data2", 2);
        String value = JsonHelper.getStringFromJson(data, "data1");
        if (TextUtils.isEmpty(value)) {
            HwLog.w("RecycleLocalBuilder", "phone number is null");
            return;
        }
        boolean isUnhandled = setPhoneFieldsPart1(contact, kind, value);
        if (isUnhandled) {
            isUnhandled = setPhoneFieldsPart2(contact, kind, value);
        }
        if (isUnhandled) {
            setPhoneFieldsForCustom(data, contact, kind, value);
        }
    }

    /**
     * For kind 0, a voice-box row wins first. Failing that, an empty data3 label stores the number
     * as kind 2, and any other label stores it as a custom entry. For example, label "Office" with
     * no data7 leads to setCustomEntry(phone, "Office", number). Any kind other than 0 is ignored
     * here.
     */
    private static void setPhoneFieldsForCustom(JSONObject data, RawContactBean contact, int kind, String value) {
        String label = null;
        if (kind == 0) {
            label = JsonHelper.getStringFromJson(data, "data3");
            if (setPhoneFieldsForVoiceBox(data, contact, value, label)) {
                return;
            }
            if (TextUtils.isEmpty(label)) {
                contact.setKindByType("vnd.android.cursor.item/phone_v2", 2, value);
            } else {
                contact.setCustomEntry("vnd.android.cursor.item/phone_v2", label, value);
            }
        }
    }

    /**
     * Returns true when the kind was not stored, telling setPhoneFields to try the next group.
     */
    private static boolean setPhoneFieldsPart1(RawContactBean contact, int kind, String value) {
        boolean isUnhandled = false;
        if (kind == 7) {
            contact.setKindByType("vnd.android.cursor.item/phone_v2", 7, value);
        } else if (kind == 1) {
            contact.setKindByType("vnd.android.cursor.item/phone_v2", 1, value);
        } else if (kind == 3) {
            contact.setKindByType("vnd.android.cursor.item/phone_v2", 3, value);
        } else if (kind == 12) {
            contact.setKindByType("vnd.android.cursor.item/phone_v2", 12, value);
        } else if (kind == 20) {
            contact.setKindByType("vnd.android.cursor.item/phone_v2", 20, value);
        } else if (kind == 10) {
            contact.setKindByType("vnd.android.cursor.item/phone_v2", 10, value);
        } else {
            HwLog.i("RecycleLocalBuilder", "[setPhoneFieldsPart1] default");
            isUnhandled = true;
        }
        return isUnhandled;
    }

    /**
     * Second group of phone kinds; true again means not stored, and the row is then passed to the
     * custom handler.
     */
    private static boolean setPhoneFieldsPart2(RawContactBean contact, int kind, String value) {
        boolean isUnhandled = false;
        if (kind == 2) {
            contact.setKindByType("vnd.android.cursor.item/phone_v2", 2, value);
        } else if (kind == 17) {
            contact.setKindByType("vnd.android.cursor.item/phone_v2", 17, value);
        } else if (kind == 13) {
            contact.setKindByType("vnd.android.cursor.item/phone_v2", 13, value);
        } else if (kind == 4) {
            contact.setKindByType("vnd.android.cursor.item/phone_v2", 4, value);
        } else if (kind == 5) {
            contact.setKindByType("vnd.android.cursor.item/phone_v2", 5, value);
        } else if (kind == 6) {
            contact.setKindByType("vnd.android.cursor.item/phone_v2", 6, value);
        } else {
            HwLog.i("RecycleLocalBuilder", "[setPhoneFieldsPart2] default");
            isUnhandled = true;
        }
        return isUnhandled;
    }

    /**
     * A voice box needs both data7 and data8 to be non-empty. Its four values are stored in the
     * order number, label, data7, data8. Returning true stops the custom-label path, so such a
     * number is not also stored as a custom entry.
     */
    private static boolean setPhoneFieldsForVoiceBox(JSONObject data, RawContactBean contact,
                                                     String value, String label) {
        String voiceUri = JsonHelper.getStringFromJson(data, "data7");
        String voiceLength = JsonHelper.getStringFromJson(data, "data8");
        if (!TextUtils.isEmpty(voiceUri) && !TextUtils.isEmpty(voiceLength)) {
            contact.setDeviceCustom(new String[]{value, label, voiceUri, voiceLength});
            return true;
        }
        return false;
    }

    /**
     * Writes all eight name parts, always in the order data3, data2, data5, data4, data6, data9,
     * data7, data8. Missing or empty parts are passed as "", so each call replaces every part
     * rather than merging with earlier values.
     */
    private static void setStructuredName(JSONObject data, RawContactBean contact) {
        String familyName = JsonHelper.getStringFromJson(data, "data3");
        contact.setStructuredNameByType(
                "data3", TextUtils.isEmpty(familyName) ? "" : familyName);
        String firstName = JsonHelper.getStringFromJson(data, "data2");
        contact.setStructuredNameByType(
                "data2", TextUtils.isEmpty(firstName) ? "" : firstName);
        String middleName = JsonHelper.getStringFromJson(data, "data5");
        contact.setStructuredNameByType(
                "data5", TextUtils.isEmpty(middleName) ? "" : middleName);
        String namePrefix = JsonHelper.getStringFromJson(data, "data4");
        contact.setStructuredNameByType(
                "data4", TextUtils.isEmpty(namePrefix) ? "" : namePrefix);
        String nameSuffix = JsonHelper.getStringFromJson(data, "data6");
        contact.setStructuredNameByType(
                "data6", TextUtils.isEmpty(nameSuffix) ? "" : nameSuffix);
        String phoneticFamilyName = JsonHelper.getStringFromJson(data, "data9");
        contact.setStructuredNameByType(
                "data9",
                TextUtils.isEmpty(phoneticFamilyName) ? "" : phoneticFamilyName);
        String phoneticGivenName = JsonHelper.getStringFromJson(data, "data7");
        contact.setStructuredNameByType(
                "data7",
                TextUtils.isEmpty(phoneticGivenName) ? "" : phoneticGivenName);
        String phoneticMiddleName = JsonHelper.getStringFromJson(data, "data8");
        contact.setStructuredNameByType(
                "data8",
                TextUtils.isEmpty(phoneticMiddleName) ? "" : phoneticMiddleName);
    }

    /**
     * Unlike most setters, this one has no empty check, so the value is passed on even when
     * missing.
     */
    private static void setNickname(JSONObject data, RawContactBean contact) {
        String nickName = JsonHelper.getStringFromJson(data, "data1");
        contact.setNickName(nickName);
    }

    /**
     * Email kind comes from data2, with 1 as the default. Kinds 1, 2 and 3 keep their type. Kind 0
     * becomes a custom entry when data3 has a label, or type 1 when it does not. Every other kind
     * is stored as type 1, so for example kind 4 ends up as 1. An empty address drops the row.
     */
    private static void setEmailFields(JSONObject data, RawContactBean contact) {
        int kind = JsonHelper.getIntFromJson(data, "data2", 1);
        String value = JsonHelper.getStringFromJson(data, "data1");
        if (TextUtils.isEmpty(value)) {
            HwLog.w("RecycleLocalBuilder", "email value is null");
            return;
        }
        if (kind == 1) {
            contact.setKindByType("vnd.android.cursor.item/email_v2", 1, value);
        } else if (kind == 2) {
            contact.setKindByType("vnd.android.cursor.item/email_v2", 2, value);
        } else if (kind == 3) {
            contact.setKindByType("vnd.android.cursor.item/email_v2", 3, value);
        } else if (kind == 0) {
            String label = JsonHelper.getStringFromJson(data, "data3");
            if (StringUtil.isNullOrEmpty(label)) {
                contact.setKindByType("vnd.android.cursor.item/email_v2", 1, value);
            } else {
                contact.setCustomEntry("vnd.android.cursor.item/email_v2", label, value);
            }
        } else {
            contact.setKindByType("vnd.android.cursor.item/email_v2", 1, value);
        }
    }

    /**
     * Copies seven data columns into fixed slots, in the key order below; empty fields leave their
     * slot null. For example, with data4 "Main St" and no data5, slot 0 is null and slot 2 is
     * "Main St". Kinds 1, 2 and 3 are stored as-is. Kind 0 uses data3 as a custom label or falls
     * back to kind 1. Other kinds are only logged, so the address is dropped. Unlike the other
     * setters, an address with every field empty is still stored.
     */
    private static void setAddressFields(JSONObject data, RawContactBean contact) {
        String[] key = {
                "data5",
                "data6",
                "data4",
                "data7",
                "data8",
                "data9",
                "data10"
        };
        int kind = JsonHelper.getIntFromJson(data, "data2", 1);
        String[] value = new String[key.length];
        for (int index = 0; index < key.length; index++) {
            String fieldValue = JsonHelper.getStringFromJson(data, key[index]);
            if (!TextUtils.isEmpty(fieldValue)) {
                value[index] = fieldValue;
            }
        }

        if (kind == 1) {

            contact.setAddressByType(1, value);
        } else if (kind == 2) {

            contact.setAddressByType(2, value);
        } else if (kind == 3) {
            contact.setAddressByType(3, value);
        } else if (kind == 0) {
            String label = JsonHelper.getStringFromJson(data, "data3");
            if (TextUtils.isEmpty(label)) {
                contact.setAddressByType(1, value);
            } else {
                contact.setCustomAddress(label, value);
            }
        } else {
            HwLog.i("RecycleLocalBuilder", "[setAddressFields] default");
        }
    }

    /**
     * Only data1 and data4 are copied, each normalized to "" when empty; other organization
     * columns in the backup are not read.
     */
    private static void setOrganizationFields(JSONObject data, RawContactBean contact) {
        String companyName = JsonHelper.getStringFromJson(data, "data1");
        contact.setOrganizationByType(
                "data1", TextUtils.isEmpty(companyName) ? "" : companyName);
        String position = JsonHelper.getStringFromJson(data, "data4");
        contact.setOrganizationByType(
                "data4", TextUtils.isEmpty(position) ? "" : position);
    }

    /**
     * An empty or missing note is stored as "", not skipped.
     */
    private static void setNotesFields(JSONObject data, RawContactBean contact) {
        String notes = JsonHelper.getStringFromJson(data, "data1");
        contact.setNotes(TextUtils.isEmpty(notes) ? "" : notes);
    }

    /**
     * Website kind comes from data2, with 7 as the default. When isMultiEqualOr(kind, 7, 1, 2, 3,
     * 6) returns true the URL is stored under 7. Kinds 4 and 5 keep their own type, and any other
     * kind is only logged, which drops the URL. An empty URL drops the row.
     */
    private static void setWebSiteFields(JSONObject data, RawContactBean contact) {
        int kind = JsonHelper.getIntFromJson(data, "data2", 7);
        String webSiteUrl = JsonHelper.getStringFromJson(data, "data1");
        if (TextUtils.isEmpty(webSiteUrl)) {
            HwLog.w("RecycleLocalBuilder", "website value is null");
            return;
        }
        if (SyncHelper.isMultiEqualOr(kind, 7,
                1, 2,
                3, 6)) {
            contact.setKindByType("vnd.android.cursor.item/website", 7, webSiteUrl);
        } else if (kind == 4) {
            contact.setKindByType("vnd.android.cursor.item/website", 4, webSiteUrl);
        } else if (kind == 5) {
            contact.setKindByType("vnd.android.cursor.item/website", 5, webSiteUrl);
        } else {
            HwLog.i("RecycleLocalBuilder", "[setWebSiteFields] default");
        }
    }

    /**
     * IM kind is read from data5, not data2, with 0 as the default. Both chains run for every row:
     * part 1 stores 0, 6, 7, 1, 2 and 4, and this method's chain stores 5, 3 and -1. So each row
     * reaches a default log in at least one chain; kind 0, for example, is stored by part 1 and
     * then logged by the second chain. For kind -1, data6 supplies the custom label, and an empty
     * label falls back to kind 0.
     */
    private static void setImFields(JSONObject data, RawContactBean contact) {
        int kind = JsonHelper.getIntFromJson(data, "data5", 0);
        String imAddress = JsonHelper.getStringFromJson(data, "data1");
        if (TextUtils.isEmpty(imAddress)) {
            HwLog.w("RecycleLocalBuilder", "im value is null");
            return;
        }
        setImFieldsPart1(contact, kind, imAddress);
        if (kind == 5) {
            contact.setKindByType("vnd.android.cursor.item/im", 5, imAddress);
        } else if (kind == 3) {
            contact.setKindByType("vnd.android.cursor.item/im", 3, imAddress);
        } else if (kind == -1) {
            String label = JsonHelper.getStringFromJson(data, "data6");
            if (TextUtils.isEmpty(label)) {
                contact.setKindByType("vnd.android.cursor.item/im", 0, imAddress);
            } else {
                contact.setCustomEntry("vnd.android.cursor.item/im", label, imAddress);
            }
        } else {
            HwLog.i("RecycleLocalBuilder", "[setImFields] default");
        }
    }

    /**
     * Does not report whether it stored anything; setImFields always runs its own chain
     * afterwards.
     */
    private static void setImFieldsPart1(RawContactBean contact, int kind, String imAddress) {
        if (kind == 0) {
            contact.setKindByType("vnd.android.cursor.item/im", 0, imAddress);
        } else if (kind == 6) {
            contact.setKindByType("vnd.android.cursor.item/im", 6, imAddress);
        } else if (kind == 7) {
            contact.setKindByType("vnd.android.cursor.item/im", 7, imAddress);
        } else if (kind == 1) {
            contact.setKindByType("vnd.android.cursor.item/im", 1, imAddress);
        } else if (kind == 2) {
            contact.setKindByType("vnd.android.cursor.item/im", 2, imAddress);
        } else if (kind == 4) {
            contact.setKindByType("vnd.android.cursor.item/im", 4, imAddress);
        } else {
            HwLog.i("RecycleLocalBuilder", "[setImFieldsPart1] default");
        }
    }

    /**
     * Event kind comes from data2, with 1 as the default. Kinds 3, 4, 1 and 2 are stored directly.
     * Kind 0 uses data3 as a custom label or falls back to 1. Any other kind is only logged, so
     * the date is dropped. An empty date drops the row.
     */
    private static void setEventFields(JSONObject data, RawContactBean contact) {
        int kind = JsonHelper.getIntFromJson(data, "data2", 1);
        String eventDate = JsonHelper.getStringFromJson(data, "data1");
        if (TextUtils.isEmpty(eventDate)) {
            HwLog.w("RecycleLocalBuilder", "event value is null");
            return;
        }
        if (kind == 3) {
            contact.setKindByType("vnd.android.cursor.item/contact_event", 3, eventDate);
        } else if (kind == 4) {
            contact.setKindByType("vnd.android.cursor.item/contact_event", 4, eventDate);
        } else if (kind == 1) {
            contact.setKindByType("vnd.android.cursor.item/contact_event", 1, eventDate);
        } else if (kind == 2) {
            contact.setKindByType("vnd.android.cursor.item/contact_event", 2, eventDate);
        } else if (kind == 0) {
            String label = JsonHelper.getStringFromJson(data, "data3");
            if (TextUtils.isEmpty(label)) {
                contact.setKindByType("vnd.android.cursor.item/contact_event", 1, eventDate);
            } else {
                contact.setCustomEntry("vnd.android.cursor.item/contact_event", label, eventDate);
            }
        } else {
            HwLog.i("RecycleLocalBuilder", "[setEventFields] default");
        }
    }

    /**
     * Relation kind comes from data2, with 1 as the default. Part 1 covers kinds 1 to 7 and part 2
     * covers 8 to 14. A kind neither part matches goes to the custom handler, which acts only on
     * kind 0. For example, kind 15 passes through all three steps and is never stored.
     */
    private static void setRelationFields(JSONObject data, RawContactBean contact) {
        int kind = JsonHelper.getIntFromJson(data, "data2", 1);
        String relationName = JsonHelper.getStringFromJson(data, "data1");

        if (TextUtils.isEmpty(relationName)) {
            HwLog.w("RecycleLocalBuilder", "relation value is null");
            return;
        }
        boolean isUnhandled = setRelationFieldsPart1(contact, kind, relationName);
        if (isUnhandled) {
            isUnhandled = setRelationFieldsPart2(contact, kind, relationName);
        }
        if (isUnhandled) {
            setRelationFieldsForCustom(data, contact, kind, relationName);
        }
    }

    /**
     * An empty data3 label turns kind 0 into kind 1; a present label becomes a custom entry.
     */
    private static void setRelationFieldsForCustom(JSONObject data, RawContactBean contact, int kind,
                                                   String relationName) {
        if (kind == 0) {
            String label = JsonHelper.getStringFromJson(data, "data3");
            if (TextUtils.isEmpty(label)) {
                contact.setKindByType("vnd.android.cursor.item/relation", 1, relationName);
            } else {
                contact.setCustomEntry("vnd.android.cursor.item/relation", label, relationName);
            }
        }
    }

    /**
     * Returns true when the kind is outside 1..7, which passes the row on to part 2.
     */
    private static boolean setRelationFieldsPart1(RawContactBean contact, int kind, String relationName) {
        boolean isUnhandled = false;
        if (kind == 1) {
            contact.setKindByType("vnd.android.cursor.item/relation", 1, relationName);
        } else if (kind == 2) {
            contact.setKindByType("vnd.android.cursor.item/relation", 2, relationName);
        } else if (kind == 3) {
            contact.setKindByType("vnd.android.cursor.item/relation", 3, relationName);
        } else if (kind == 4) {
            contact.setKindByType("vnd.android.cursor.item/relation",
                    4, relationName);
        } else if (kind == 5) {
            contact.setKindByType("vnd.android.cursor.item/relation", 5, relationName);
        } else if (kind == 6) {
            contact.setKindByType("vnd.android.cursor.item/relation", 6, relationName);
        } else if (kind == 7) {
            contact.setKindByType("vnd.android.cursor.item/relation", 7, relationName);
        } else {
            HwLog.i("RecycleLocalBuilder", "[setRelationFieldsPart1] default");
            isUnhandled = true;
        }
        return isUnhandled;
    }

    /**
     * Returns true when the kind is outside 8..14, which passes the row on to the custom handler.
     */
    private static boolean setRelationFieldsPart2(RawContactBean contact, int kind, String relationName) {
        boolean isUnhandled = false;
        if (kind == 8) {
            contact.setKindByType("vnd.android.cursor.item/relation", 8, relationName);
        } else if (kind == 9) {
            contact.setKindByType("vnd.android.cursor.item/relation", 9, relationName);
        } else if (kind == 10) {
            contact.setKindByType("vnd.android.cursor.item/relation", 10, relationName);
        } else if (kind == 11) {
            contact.setKindByType("vnd.android.cursor.item/relation", 11, relationName);
        } else if (kind == 12) {
            contact.setKindByType("vnd.android.cursor.item/relation", 12, relationName);
        } else if (kind == 13) {
            contact.setKindByType("vnd.android.cursor.item/relation", 13, relationName);
        } else if (kind == 14) {
            contact.setKindByType("vnd.android.cursor.item/relation", 14, relationName);
        } else {
            HwLog.i("RecycleLocalBuilder", "[setRelationFieldsPart2] default");
            isUnhandled = true;
        }
        return isUnhandled;
    }

    /**
     * The group name is passed on without an empty check, so a missing data1 still reaches
     * setGroupName.
     */
    private static void setGroupFields(JSONObject data, RawContactBean contact) {
        String groupName = JsonHelper.getStringFromJson(data, "data1");
        contact.setGroupName(groupName);
    }

    /**
     * In the all case, list order follows the map's own iteration order. With ids, the list
     * follows the array order. Ids with no bean are skipped, and an id listed twice adds the same
     * bean twice. The list is a new ArrayList, while the beans in it are the same objects the map
     * holds.
     */
    private static List<RawContactBean> sortWithRawContactIds(boolean isAllFlag, String[] rawContactIds,
                                                             Map<String, RawContactBean> currentContacts) {
        List<RawContactBean> currentContactList = new ArrayList<RawContactBean>(
                currentContacts.size());
        if (isAllFlag) {
            for (Map.Entry<String, RawContactBean> entry : currentContacts.entrySet()) {
                currentContactList.add(entry.getValue());
            }
        } else {
            RawContactBean rawContact = null;
            for (String id : rawContactIds) {
                rawContact = currentContacts.get(id);
                if (rawContact != null) {
                    currentContactList.add(rawContact);
                }
            }
        }
        return currentContactList;
    }

}
