/*
 * Builds ContentProviderOperation batches that write a RawContactBean's fields into contacts data
 * rows, and reads raw contact, recycle and photo rows back for sync. Each add*Operation method
 * appends to a list the caller owns. It picks the profile or normal data URI, and it either writes
 * a literal raw_contact_id or points at an earlier insert in the same batch, depending on
 * SqlWithValue. batchOperations applies such a list in one applyBatch call, rejects lists over
 * MAX_SIZE, and clears the list afterwards. The query helpers read sync ids, dirty flags, photo
 * hashes and file names from the contacts provider and the recycle provider. insertUnStructData
 * streams downloaded photo files into display_photo URIs.
 */
package com.huawei.contacts.sync.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.huawei.android.hicloud.sync.exception.SyncAplicationException;
import com.huawei.android.hicloud.sync.service.aidl.UnstructData;
import com.huawei.contacts.sync.hicall.HiCallDeviceModel;
import com.huawei.contacts.sync.rawcontact.ContactLocalBuilderEx;
import com.huawei.contacts.sync.rawcontact.RawContactBean;
import com.huawei.contacts.sync.rawcontact.RecycleSqlConstants;
import com.huawei.contacts.sync.utils.SyncHelper.SqlWithValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All members are static and there is no instance state, so each call works only on the lists,
 * maps, resolver or Context passed to it.
 */
public class SqlHelper {
    private static final String TAG = "SqlHelper";

    /**
     * Values written to and matched against the mimetype column of data rows. TAG_CAMCARD and
     * TAG_HICALL are not among ContactsContract's common data kinds and are used only by the photo
     * and device paths below.
     */
    private static final String TAG_NICK_NAME = "vnd.android.cursor.item/nickname";

    private static final String TAG_PHONE = "vnd.android.cursor.item/phone_v2";

    private static final String TAG_EMAIL = "vnd.android.cursor.item/email_v2";

    private static final String TAG_ADDRESS = "vnd.android.cursor.item/postal-address_v2";

    private static final String TAG_ORGANIZATION = "vnd.android.cursor.item/organization";

    private static final String TAG_EVENT = "vnd.android.cursor.item/contact_event";

    private static final String TAG_NOTE = "vnd.android.cursor.item/note";

    private static final String TAG_WEBSITE = "vnd.android.cursor.item/website";

    private static final String TAG_IM = "vnd.android.cursor.item/im";

    private static final String TAG_GROUP = "vnd.android.cursor.item/group_membership";

    private static final String TAG_PHOTO = "vnd.android.cursor.item/photo";

    private static final String TAG_RELATION = "vnd.android.cursor.item/relation";

    private static final String TAG_CAMCARD = "vnd.android.cursor.item/vnd.com.huawei.camcard.photo";

    private static final String TAG_HICALL = "vnd.huawei.cursor.item/hicall_device";

    /**
     * Column names of the structured-name row. getStructuredNameTypes returns them in this order,
     * and getStructuredNameValues fills values in the same order, because
     * addStructuredNameOperation pairs the two arrays by index.
     */
    private static final String TYPES_H = "data3";

    private static final String TYPES_M = "data2";

    private static final String TYPES_F = "data5";

    private static final String TYPES_MF = "data4";

    private static final String TYPES_RN = "data6";

    private static final String TYPES_RP = "data7";

    private static final String TYPES_RS = "data8";

    private static final String TYPES_PF = "data9";

    /**
     * Column used for custom labels. It is the same column, data3, as TYPES_H; the custom-field
     * builders write a label there instead of a name part.
     */
    private static final String CUSTOM_LABEL = "data3";

    /**
     * Largest batch that batchOperations accepts. A list of 499 operations is applied, while a
     * list of 500 is rejected with code 2007 before anything reaches the provider.
     */
    private static final int MAX_SIZE = 499;

    /**
     * Returns a new array on every call, so callers may change it freely. Its eight entries line
     * up index by index with getStructuredNameValues.
     */
    public static String[] getStructuredNameTypes() {
        return new String[] {
                TYPES_H, TYPES_M, TYPES_F, TYPES_MF, TYPES_RN, TYPES_RP, TYPES_RS, TYPES_PF
        };
    }

    /**
     * A null bean gives an empty array. Otherwise each of the eight columns is looked up by its
     * name, and a null part becomes the empty string. For example, a bean with only data2 set
     * gives {"", value, "", "", "", "", "", ""}.
     */
    public static String[] getStructuredNameValues(RawContactBean rawContact) {
        if (rawContact == null) {
            return new String[]{};
        }
        return new String[] {
                (rawContact.getStructuredNameByType(TYPES_H) == null ? "" : rawContact.getStructuredNameByType(TYPES_H)),
                (rawContact.getStructuredNameByType(TYPES_M) == null ? "" : rawContact.getStructuredNameByType(TYPES_M)),
                (rawContact.getStructuredNameByType(TYPES_F) == null ? "" : rawContact.getStructuredNameByType(TYPES_F)),
                (rawContact.getStructuredNameByType(TYPES_MF) == null ? "" : rawContact.getStructuredNameByType(TYPES_MF)),
                (rawContact.getStructuredNameByType(TYPES_RN) == null ? "" : rawContact.getStructuredNameByType(TYPES_RN)),
                (rawContact.getStructuredNameByType(TYPES_RP) == null ? "" : rawContact.getStructuredNameByType(TYPES_RP)),
                (rawContact.getStructuredNameByType(TYPES_RS) == null ? "" : rawContact.getStructuredNameByType(TYPES_RS)),
                (rawContact.getStructuredNameByType(TYPES_PF) == null ? "" : rawContact.getStructuredNameByType(TYPES_PF))
        };
    }

    /**
     * Fixes SqlWithValue.WITH_VALUE, so backRef is written as a literal raw_contact_id and not
     * read as a batch index.
     */
    public static void addStructuredNameOperation(
            ArrayList<ContentProviderOperation> operations, String[] structuredNameTypes, String[] structuredNameValues, long backRef, boolean isProfile) {
        addStructuredNameOperation(operations, structuredNameTypes, structuredNameValues,
                backRef, SqlWithValue.WITH_VALUE, isProfile);
    }

    /**
     * Appends at most one insert for the name row; when StringUtil.isFieldEmpty reports the values
     * empty, nothing is added. Indexes 0 to 7 of both arrays are read without a length check, so
     * each array needs at least eight entries.
     */
    public static void addStructuredNameOperation(
            ArrayList<ContentProviderOperation> operations, String[] structuredNameTypes, String[] structuredNameValues,
            long backRef, SqlWithValue sWithValue, boolean isProfile) {
        if (StringUtil.isFieldEmpty(structuredNameValues)) {
            return;
        }
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(isProfile ? SqlConstants.PROFILE_CONTACT_DATA_URI : SqlConstants.CONTACT_DATA_URI);
        // With WITH_VALUE_BACK_REFERENCE, backRef is the index of an earlier operation in the same
        // batch, and the id that operation produces becomes raw_contact_id. The cast to int means
        // such an index must fit in an int. Every other mode writes backRef itself as the id. The
        // other builders in this class use the same two branches.
        if (SqlWithValue.WITH_VALUE_BACK_REFERENCE.equals(sWithValue)) {
            builder.withValueBackReference(
                    "raw_contact_id", (int) backRef);
        } else {
            builder.withValue(
                    "raw_contact_id", backRef);
        }
        // Values are written as given. With arrays from getStructuredNameValues, a missing name
        // part is stored as an empty string, not left null.
        builder.withValue(
                "mimetype", "vnd.android.cursor.item/name")
                .withValue(structuredNameTypes[0], structuredNameValues[0])
                .withValue(structuredNameTypes[1], structuredNameValues[1])
                .withValue(structuredNameTypes[2], structuredNameValues[2])
                .withValue(structuredNameTypes[3], structuredNameValues[3])
                .withValue(structuredNameTypes[4], structuredNameValues[4])
                .withValue(structuredNameTypes[5], structuredNameValues[5])
                .withValue(structuredNameTypes[6], structuredNameValues[6])
                .withValue(structuredNameTypes[7], structuredNameValues[7]);
        operations.add(builder.build());
    }

    /**
     * Sorts contents in place, so the caller's list is reordered. It then sends each string
     * through addKindFieldsByTypePer with the same type code. Example: phones {"222", "111"} of
     * type 2 become two inserts, "111" first. Ordering is natural String order, so "10" comes
     * before "9".
     */
    private static void addKindFieldsByTypeOperation(
            ArrayList<ContentProviderOperation> operations, String tag,
            int type, long backRef, ArrayList<String> contents, SqlWithValue sWithValue, boolean isProfile) {
        if (contents == null || contents.size() < 1) {
            return;
        }
        Collections.sort(contents);
        int size = contents.size();
        int i = 0;
        while (i < size) {
            addKindFieldsByTypePer(
                    operations, tag, type, backRef, contents.get(i), sWithValue, isProfile);
            i++;
        }
    }

    /**
     * Single-value form that lets the caller name the type and value columns directly.
     * addEventOperation uses it to write only the first entry of some event types.
     */
    private static void addKindFieldsByTypeOperation(
            ArrayList<ContentProviderOperation> operations, String tag,
            String tagType, int type, String tagValue, String value, long backRef, SqlWithValue sWithValue, boolean isProfile) {
        addKindFieldsByTypePerImp(operations, tag, tagType, type, tagValue,
                value, backRef, sWithValue, isProfile);
    }

    /**
     * Maps the mime type to a branch. Phone, email, website, event and relation all put the
     * content in data1 and the type in data2 through addKindFieldsByTypePerImp. IM goes to
     * addImPerImp. Any other mime type adds nothing, with no log.
     */
    private static void addKindFieldsByTypePer(
            ArrayList<ContentProviderOperation> operations, String tag, int type,
            long backRef, String content, SqlWithValue sWithValue, boolean isProfile) {
        int tagInt = 0;
        switch (tag) {
            case TAG_PHONE:
                tagInt = 0;
                break;
            case TAG_EMAIL:
                tagInt = 1;
                break;
            case TAG_WEBSITE:
                tagInt = 2;
                break;
            case TAG_IM:
                tagInt = 3;
                break;
            case TAG_EVENT:
                tagInt = 4;
                break;
            case TAG_RELATION:
                tagInt = 5;
                break;
            default:
                tagInt = -1;
                break;
        }
        switch (tagInt) {
            case 0:
                addKindFieldsByTypePerImp(operations, tag, TYPES_M, type,
                        "data1", content, backRef, sWithValue, isProfile);
                break;
            case 1:
                addKindFieldsByTypePerImp(operations, tag, TYPES_M, type,
                        "data1", content, backRef, sWithValue, isProfile);
                break;
            case 2:
                addKindFieldsByTypePerImp(operations, tag, TYPES_M, type,
                        "data1", content, backRef, sWithValue, isProfile);
                break;
            case 3:
                addImPerImp(operations, type, content, backRef, sWithValue, isProfile);
                break;
            case 4:
                addKindFieldsByTypePerImp(operations, tag, TYPES_M, type,
                        "data1", content, backRef, sWithValue, isProfile);
                break;
            case 5:
                addKindFieldsByTypePerImp(operations, tag, TYPES_M, type,
                        "data1", content, backRef, sWithValue, isProfile);
                break;
            default:
                break;
        }
    }

    /**
     * Null or empty content adds nothing. The value goes to valueTag and the type code to typesTag.
     */
    private static void addKindFieldsByTypePerImp(
            ArrayList<ContentProviderOperation> operations, String tag,
            String typesTag, int type, String valueTag, String content,
            long backRef, SqlWithValue sWithValue, boolean isProfile) {
        if (StringUtil.isNullOrEmpty(content)) {
            return;
        }

        Uri uri = isProfile ? SqlConstants.PROFILE_CONTACT_DATA_URI : SqlConstants.CONTACT_DATA_URI;
        if (SqlWithValue.WITH_VALUE_BACK_REFERENCE.equals(sWithValue)) {
            operations.add(ContentProviderOperation
                    .newInsert(uri)
                    .withValueBackReference(
                            "raw_contact_id", (int) backRef)
                    .withValue("mimetype", tag)
                    .withValue(valueTag, content).withValue(typesTag, type)
                    .build());
        } else {
            operations.add(ContentProviderOperation
                    .newInsert(uri)
                    .withValue("raw_contact_id", backRef)
                    .withValue("mimetype", tag)
                    .withValue(valueTag, content).withValue(typesTag, type)
                    .build());
        }
    }

    /**
     * Address counterpart of addKindFieldsByTypeOperation. Each String[] in the list becomes one
     * row, in list order; unlike the single-value form, nothing is sorted.
     */
    private static void addKindFieldsByTypeWithMultiOperation(
            ArrayList<ContentProviderOperation> operations, String tag,
            int type, long backRef, ArrayList<String[]> contents, SqlWithValue sWithValue, boolean isProfile) {
        if (contents == null || contents.size() < 1) {
            return;
        }
        int size = contents.size();
        int i = 0;
        while (i < size) {
            addKindFieldsByTypeWithMultiPer(operations, tag, type, backRef,
                    contents.get(i), sWithValue, isProfile);
            i++;
        }
    }

    /**
     * Only the postal address mime type is handled here; any other tag is dropped without a log.
     */
    private static void addKindFieldsByTypeWithMultiPer(
            ArrayList<ContentProviderOperation> operations, String tag,
            int type, long backRef, String[] contents, SqlWithValue sWithValue, boolean isProfile) {
        int tagInt = 0;
        switch (tag) {
            case TAG_ADDRESS:
                tagInt = 0;
                break;
            default:
                tagInt = -1;
                break;
        }
        switch (tagInt) {
            case 0:
                addAddressPerImp(operations, type, contents, backRef, sWithValue, isProfile);
                break;
            default:
                break;
        }
    }

    /**
     * Writes the address parts by index: 0 to data5, 1 to data6, 2 to data4, 3 to data7, 4 to
     * data8, 5 to data9, 6 to data10, and the type to data2. contents therefore needs at least
     * seven entries once StringUtil.isFieldEmpty lets it through.
     */
    private static void addAddressPerImp(
            ArrayList<ContentProviderOperation> operations, int type,
            String[] contents, long backRef, SqlWithValue sWithValue, boolean isProfile) {
        if (StringUtil.isFieldEmpty(contents)) {
            return;
        }
        Uri uri = isProfile ? SqlConstants.PROFILE_CONTACT_DATA_URI : SqlConstants.CONTACT_DATA_URI;
        if (SqlWithValue.WITH_VALUE_BACK_REFERENCE.equals(sWithValue)) {
            operations.add(ContentProviderOperation
                    .newInsert(uri)
                    .withValueBackReference(
                            "raw_contact_id", (int) backRef)
                    .withValue("mimetype", TAG_ADDRESS)
                    .withValue("data5", contents[0])
                    .withValue("data6", contents[1])
                    .withValue("data4", contents[2])
                    .withValue("data7", contents[3])
                    .withValue("data8", contents[4])
                    .withValue("data9", contents[5])
                    .withValue("data10", contents[6])
                    .withValue("data2", type).build());
        } else {
            operations.add(ContentProviderOperation
                    .newInsert(uri)
                    .withValue("raw_contact_id", backRef)
                    .withValue("mimetype", TAG_ADDRESS)
                    .withValue("data5", contents[0])
                    .withValue("data6", contents[1])
                    .withValue("data4", contents[2])
                    .withValue("data7", contents[3])
                    .withValue("data8", contents[4])
                    .withValue("data9", contents[5])
                    .withValue("data10", contents[6])
                    .withValue("data2", type).build());
        }
    }

    /**
     * Walks a label-to-values map. Each non-empty value list yields one row per value, all
     * carrying the map key as label and the given type code. Example: {"Work2": ["a", "b"]} gives
     * two rows labelled "Work2". Rows under different labels follow HashMap iteration order, which
     * is not fixed.
     */
    private static void addCustomFieldsOperation(
            ArrayList<ContentProviderOperation> operations, String tag,
            int type, long backRef, HashMap<String, List<String>> dataMap, SqlWithValue sWithValue, boolean isProfile) {
        if (dataMap == null || dataMap.size() == 0) {
            return;
        }
        for (Map.Entry<String, List<String>> entry : dataMap.entrySet()) {
            String label = entry.getKey();
            List<String> contents = entry.getValue();
            if (contents != null && contents.size() > 0) {
                int size = contents.size();
                for (int i = 0; i < size; i++) {
                    addCustomFieldsPer(operations, tag, type, label,
                            contents.get(i), backRef, sWithValue, isProfile);
                }
            }
        }
    }

    /**
     * Chooses the columns for labelled rows. Phone, email, event and relation put the type in
     * data2 and the label in data3. IM puts the type in data5 and the label in data6. Website and
     * any other tag add nothing on this path.
     */
    private static void addCustomFieldsPer(
            ArrayList<ContentProviderOperation> operations, String tag,
            int type, String label, String content, long backRef, SqlWithValue sWithValue, boolean isProfile) {
        int tagInt = 0;
        switch (tag) {
            case TAG_PHONE:
                tagInt = 0;
                break;
            case TAG_EMAIL:
                tagInt = 1;
                break;
            case TAG_IM:
                tagInt = 2;
                break;
            case TAG_EVENT:
                tagInt = 3;
                break;
            case TAG_RELATION:
                tagInt = 4;
                break;
            default:
                tagInt = -1;
                break;
        }
        switch (tagInt) {
            case 0:
                addCustomFieldsPerImp(operations, tag, TYPES_M, type,
                        CUSTOM_LABEL, label, "data1", content, backRef, sWithValue, isProfile);
                break;
            case 1:
                addCustomFieldsPerImp(operations, tag, TYPES_M, type,
                        CUSTOM_LABEL, label, "data1", content, backRef, sWithValue, isProfile);
                break;
            case 2:
                addCustomFieldsPerImp(operations, tag, TYPES_F, type, TYPES_RN,
                        label, "data1", content, backRef, sWithValue, isProfile);
                break;
            case 3:
                addCustomFieldsPerImp(operations, tag, TYPES_M, type,
                        CUSTOM_LABEL, label, "data1", content, backRef, sWithValue, isProfile);
                break;
            case 4:
                addCustomFieldsPerImp(operations, tag, TYPES_M, type,
                        CUSTOM_LABEL, label, "data1", content, backRef, sWithValue, isProfile);
                break;
            default:
                break;
        }
    }

    /**
     * Same as addKindFieldsByTypePerImp, plus the label written to labelTag. Null or empty content
     * adds nothing even when a label is given.
     */
    private static void addCustomFieldsPerImp(
            ArrayList<ContentProviderOperation> operations, String tag,
            String typesTag, int type, String labelTag, String label,
            String valueTag, String content, long backRef, SqlWithValue sWithValue, boolean isProfile) {
        if (StringUtil.isNullOrEmpty(content)) {
            return;
        }
        Uri uri = isProfile ? SqlConstants.PROFILE_CONTACT_DATA_URI : SqlConstants.CONTACT_DATA_URI;
        if (SqlWithValue.WITH_VALUE_BACK_REFERENCE.equals(sWithValue)) {
            operations.add(ContentProviderOperation
                    .newInsert(uri)
                    .withValueBackReference(
                            "raw_contact_id", (int) backRef)
                    .withValue("mimetype", tag)
                    .withValue(valueTag, content).withValue(typesTag, type)
                    .withValue(labelTag, label).build());
        } else {
            operations.add(ContentProviderOperation
                    .newInsert(uri)
                    .withValue("raw_contact_id", backRef)
                    .withValue("mimetype", tag)
                    .withValue(valueTag, content).withValue(typesTag, type)
                    .withValue(labelTag, label).build());
        }
    }

    /**
     * Array-valued counterpart of addCustomFieldsOperation. Each String[] under a label is passed
     * to addCustomWithMultiFieldsPer with that label.
     */
    private static void addCustomWithMultiFieldsOperation(
            ArrayList<ContentProviderOperation> operations, String tag,
            int type, long backRef, HashMap<String, List<String[]>> dataMap, SqlWithValue sWithValue, boolean isProfile) {
        if (dataMap == null || dataMap.size() == 0) {
            return;
        }
        for (Map.Entry<String, List<String[]>> entry : dataMap.entrySet()) {
            String label = entry.getKey();
            List<String[]> contents = entry.getValue();
            if (contents != null && contents.size() > 0) {
                int size = contents.size();
                for (int i = 0; i < size; i++) {
                    addCustomWithMultiFieldsPer(operations, tag, type, label,
                            contents.get(i), backRef, sWithValue, isProfile);
                }
            }
        }
    }

    /**
     * Address arrays become labelled address inserts. Phone arrays become updates of an existing
     * phone row through addCustomPhonePerImpForVoiceBox, and the label and type arguments are not
     * passed on for them.
     */
    private static void addCustomWithMultiFieldsPer(
            ArrayList<ContentProviderOperation> operations, String tag,
            int type, String label, String[] contents, long backRef, SqlWithValue sWithValue, boolean isProfile) {
        int tagInt = 0;
        switch (tag) {
            case TAG_ADDRESS:
                tagInt = 0;
                break;
            case TAG_PHONE:
                tagInt = 1;
                break;
            default:
                tagInt = -1;
                break;
        }
        switch (tagInt) {
            case 0:
                addCustomAddressPerImp(operations, type, label, contents, backRef, sWithValue, isProfile);
                break;
            case 1:
                addCustomPhonePerImpForVoiceBox(operations, contents, backRef, sWithValue, isProfile);
                break;
            default:
                break;
        }
    }

    /**
     * Queues an update, not an insert. It sets data7 and data8 on the phone row whose
     * raw_contact_id and data1 match, so that row must already exist or be inserted earlier in the
     * same batch, which applyBatch runs in order. Index 0 is the number matched against data1,
     * index 1 is only logged, and indexes 2 and 3 supply data7 and data8. A missing value at 2 or
     * 3 is logged but still written.
     */
    private static void addCustomPhonePerImpForVoiceBox(
            ArrayList<ContentProviderOperation> operations, String[] contents,
            long backRef, SqlWithValue sWithValue, boolean isProfile) {
        if (StringUtil.isFieldEmpty(contents)) {
            return;
        }

        if (TextUtils.isEmpty(contents[2]) || TextUtils.isEmpty(contents[3])) {
            HwLog.w(TAG, "label = " + contents[1] + "; type = "
                    + contents[2] + "; summary = " + contents[3]);
        }

        Uri uri =
            isProfile ? SqlConstants.PROFILE_CONTACT_DATA_URI : SqlConstants.CONTACT_DATA_URI;

        if (SqlWithValue.WITH_VALUE_BACK_REFERENCE.equals(sWithValue)) {
            // the raw contact id argument is filled from the back reference
            operations.add(ContentProviderOperation
                    .newUpdate(uri)
                    .withValue("data7", contents[2])
                    .withValue("data8", contents[3])
                    .withSelection(
                            "mimetype = '" + TAG_PHONE
                                    + "' " + "and " + "raw_contact_id" + "=? and " + "data1" + " =?",
                            new String[]{null, contents[0]}).withSelectionBackReference(0, (int) backRef).build());
        } else {
            operations.add(ContentProviderOperation
                    .newUpdate(uri)
                    .withValue("data7", contents[2])
                    .withValue("data8", contents[3])
                    .withSelection(
                            "mimetype = '" + TAG_PHONE
                                    + "' " + "and " + "raw_contact_id" + "=? and " + "data1" + " =?",
                            new String[]{String.valueOf(backRef), contents[0]}).build());
        }
    }

    /**
     * Same column layout as addAddressPerImp, plus the label in data3 (CUSTOM_LABEL).
     */
    private static void addCustomAddressPerImp(
            ArrayList<ContentProviderOperation> operations, int type,
            String label, String[] contents, long backRef, SqlWithValue sWithValue, boolean isProfile) {
        if (StringUtil.isFieldEmpty(contents)) {
            return;
        }
        Uri uri = isProfile ? SqlConstants.PROFILE_CONTACT_DATA_URI : SqlConstants.CONTACT_DATA_URI;
        if (SqlWithValue.WITH_VALUE_BACK_REFERENCE.equals(sWithValue)) {
            operations.add(ContentProviderOperation
                    .newInsert(uri)
                    .withValueBackReference(
                            "raw_contact_id", (int) backRef)
                    .withValue("mimetype", TAG_ADDRESS)
                    .withValue("data5", contents[0])
                    .withValue("data6", contents[1])
                    .withValue("data4", contents[2])
                    .withValue("data7", contents[3])
                    .withValue("data8", contents[4])
                    .withValue("data9", contents[5])
                    .withValue("data10", contents[6])
                    .withValue("data2", type).withValue(CUSTOM_LABEL, label)
                    .build());
        } else {
            operations.add(ContentProviderOperation
                    .newInsert(uri)
                    .withValue("raw_contact_id", backRef)
                    .withValue("mimetype", TAG_ADDRESS)
                    .withValue("data5", contents[0])
                    .withValue("data6", contents[1])
                    .withValue("data4", contents[2])
                    .withValue("data7", contents[3])
                    .withValue("data8", contents[4])
                    .withValue("data9", contents[5])
                    .withValue("data10", contents[6])
                    .withValue("data2", type).withValue(CUSTOM_LABEL, label)
                    .build());
        }
    }

    /**
     * IM rows put the content in data1, the type code in data5 and a fixed 1 in data2. A negative
     * type or an empty content adds nothing.
     */
    private static void addImPerImp(ArrayList<ContentProviderOperation> operations,
            int type, String content, long backRef, SqlWithValue sWithValue, boolean isProfile) {
        if (StringUtil.isNullOrEmpty(content) || type < 0) {
            return;
        }
        Uri uri = isProfile ? SqlConstants.PROFILE_CONTACT_DATA_URI : SqlConstants.CONTACT_DATA_URI;
        if (SqlWithValue.WITH_VALUE_BACK_REFERENCE.equals(sWithValue)) {
            operations.add(ContentProviderOperation.newInsert(uri)
                    .withValueBackReference("raw_contact_id", (int) backRef)
                    .withValue("mimetype", TAG_IM).withValue("data1", content)
                    .withValue("data5", type).withValue(TYPES_M, 1)
                    .build());
        } else {
            operations.add(ContentProviderOperation.newInsert(uri)
                    .withValue("raw_contact_id", backRef)
                    .withValue("mimetype", TAG_IM).withValue("data1", content)
                    .withValue("data5", type).withValue(TYPES_M, 1)
                    .build());
        }
    }

    /**
     * Appends the data1 of each group membership row of the raw contact to groupIds, keeping
     * its existing entries. Errors are logged and leave whatever was already added. Always reads
     * the non-profile data URI.
     */
    public static void getGroupIdsByRawContactId(Context context, List<String> groupIds,
            String rawContactId) {
        Cursor cursor = null;
        try {
            //noinspection resource
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{"data1"}, "mimetype" + "=? AND " + "raw_contact_id"
                            + "=?", new String[]{TAG_GROUP, rawContactId}, null);

            // The query reads the non-profile Data URI even for a profile contact. When there are
            // no rows, the list is left as it was passed in.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    groupIds.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            HwLog.e(TAG, "[getGroupIdsByRawContactId] "
                    + ExceptionParser.getExceptionTag("SQLException"));
        } catch (Exception e) {
            HwLog.e(TAG, "getGroupIdsByRawContactId, exception occurred.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The logged list includes any entries the caller had put in before this call.
        if (!groupIds.isEmpty() && HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[getGroupIdsByRawContactId] update contact's groupIds: "
                    + groupIds.toString());
        }
    }

    // Result codes: 0 equal with hash, 1 different with hash, 2 equal without hash, 3 otherwise.
    public static int compareDownloadPhotoAndLocalPhoto(Context context, String rawContactId,
            byte[] downloadPhoto, String photoMimeType, boolean isProfile) throws SyncAplicationException {
        // Compares the stored blob (data15) of the first row matching this raw contact and mime
        // type with downloadPhoto byte for byte. Whether data14 is non-empty gives the "with hash"
        // half of the code. Example: equal blobs with data14 set give 0; different blobs with
        // data14 empty give 3. With no matching row, the initial 3 is returned. A null cursor, a
        // SQLException or any other exception becomes SyncAplicationException 2006. The exception
        // thrown for a null cursor is itself caught by the Exception clause and replaced with the
        // shorter message.
        Cursor cursor = null;
        int isLocalEqual = 3;
        try {
            // Profile contacts are read from the profile data URI parsed here, all others from
            // ContactsContract.Data.
            Uri uri = isProfile ? Uri.parse("content://com.android.contacts/profile/data") : ContactsContract.Data.CONTENT_URI;

            //noinspection resource
            cursor = context.getContentResolver().query(uri,
                    new String[]{"data15", "data14"},
                    "raw_contact_id" + "=? and " + "mimetype" + " =?",
                    new String[]{rawContactId, photoMimeType}, "raw_contact_id");
            // Null if provider
            // crashes
            if (cursor == null) {
                HwLog.e(TAG, "[compareDownloadPhotoAndLocalPhoto] cursor return null");
                throw new SyncAplicationException(
                        2006,
                        "SqlHelper [compareDownloadPhotoAndLocalPhoto] cursor return null");
            }
            // Only the first matching row is examined. Sorting by raw_contact_id does not order
            // rows that belong to a single contact.
            if (cursor.moveToFirst()) {
                byte[] localPhoto = cursor.getBlob(0);
                boolean isEqual = Arrays.equals(localPhoto, downloadPhoto);

                String localPhotoHash = cursor.getString(1);

                if (!isEqual) {
                    if (!StringUtil.isNullOrEmpty(localPhotoHash)) {
                        isLocalEqual = 1;
                        return isLocalEqual;
                    }
                    isLocalEqual = 3;
                    return isLocalEqual;
                }
                if (StringUtil.isNullOrEmpty(localPhotoHash)) {
                    isLocalEqual = 2;
                    return isLocalEqual;
                }
                isLocalEqual = 0;
                return isLocalEqual;
            }

        } catch (SQLException e) {
            HwLog.e(TAG, "[compareDownloadPhotoAndLocalPhoto] "
                    + ExceptionParser.getExceptionTag("SQLException"));
            throw new SyncAplicationException(
                    2006,
                    "SqlHelper [compareDownloadPhotoAndLocalPhoto]"
                            + ExceptionParser.getExceptionTag("SQLException"));
        } catch (Exception e) {
            throw new SyncAplicationException(
                    2006,
                    "SqlHelper [compareDownloadPhotoAndLocalPhoto]");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isLocalEqual;
    }

    /**
     * Same code table with no query; photoHash plays the role that data14 plays above. Example:
     * two null arrays count as equal under Arrays.equals, so a null photoHash then gives 2. The
     * initial 1 is always overwritten before return.
     */
    public static int compareDownloadPhotoAndLocalPhoto(byte[] localOrigPhoto,
            byte[] downloadOrigPhoto, String photoHash) {
        int isLocalEqual = 1;
        boolean isEqual = Arrays.equals(localOrigPhoto, downloadOrigPhoto);
        if (!isEqual) {
            if (!StringUtil.isNullOrEmpty(photoHash)) {
                isLocalEqual = 1;
                return isLocalEqual;
            }
            isLocalEqual = 3;
            return isLocalEqual;
        }
        if (StringUtil.isNullOrEmpty(photoHash)) {
            isLocalEqual = 2;
            return isLocalEqual;
        }
        isLocalEqual = 0;
        return isLocalEqual;
    }

    /**
     * Like the blob comparison, but it hashes the local blob with IoUtil.getByteArraySha256 and
     * compares the result with downloadPhotoHash. If the blob or the download hash is null, no
     * hash is computed and isEqual stays true, so the result then depends only on data14: 0 if it
     * is set, 2 if it is not. No matching row returns 3; failures become code 2006.
     */
    public static int compareDownloadPhotoAndLocalPhotoByHash(
            Context context, String rawContactId, String downloadPhotoHash,
            String mimeType, boolean isProfile) throws SyncAplicationException {
        Cursor cursor = null;
        int isLocalEqual = 3;
        try {
            Uri uri = isProfile ? Uri.parse("content://com.android.contacts/profile/data") : ContactsContract.Data.CONTENT_URI;
            //noinspection resource
            cursor = context.getContentResolver().query(uri,
                    new String[]{"data15", "data14"},
                    "raw_contact_id" + "=? and " + "mimetype" + " =?",
                    new String[]{rawContactId, mimeType}, "raw_contact_id");
            // Null if provider
            // crashes
            if (cursor == null) {
                HwLog.e(TAG, "[isDownloadPhotoEqualsLocalPhotoByHash] cursor return null");
                throw new SyncAplicationException(
                        2006,
                        "SqlHelper [isDownloadPhotoEqualsLocalPhotoByHash] cursor return null");
            }

            if (cursor.moveToFirst()) {

                boolean isEqual = true;
                byte[] localPhoto = cursor.getBlob(0);
                // A null computed hash counts as unequal, so it leads to 1 or 3.
                if (localPhoto != null && downloadPhotoHash != null) {
                    String localPhotoHash = IoUtil.getByteArraySha256(localPhoto);
                    isEqual = (localPhotoHash != null)
                            && (downloadPhotoHash.contentEquals(localPhotoHash));
                }
                // This variable reads data14, the stored column. It is distinct from the computed
                // hash in the block above, which is scoped to that block.
                String localPhotoHash = cursor.getString(1);
                if (!isEqual) {
                    if (!StringUtil.isNullOrEmpty(localPhotoHash)) {
                        isLocalEqual = 1;
                        return isLocalEqual;
                    }
                    isLocalEqual = 3;
                    return isLocalEqual;
                }
                if (StringUtil.isNullOrEmpty(localPhotoHash)) {
                    isLocalEqual = 2;
                    return isLocalEqual;
                }
                isLocalEqual = 0;
                return isLocalEqual;
            }
        } catch (SQLException e) {
            HwLog.e(TAG, "[isDownloadPhotoEqualsLocalPhotoByHash] "
                    + ExceptionParser.getExceptionTag("SQLException"));
            throw new SyncAplicationException(
                    2006,
                    "SqlHelper [isDownloadPhotoEqualsLocalPhotoByHash] "
                            + ExceptionParser.getExceptionTag("SQLException"));
        } catch (Exception e) {
            throw new SyncAplicationException(
                    2006,
                    "SqlHelper [compareDownloadPhotoAndLocalPhoto]");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isLocalEqual;
    }

    /**
     * Pure variant. Equal hashes with a non-empty third argument give 0, and with an empty one
     * give 2. Unequal hashes give 1 or 3 on the same rule. Example: ("a", "a", "x") gives 0, and
     * ("a", "b", "") gives 3. StringUtil.isEqualString decides equality, including how nulls
     * compare.
     */
    public static int compareDownloadPhotoAndLocalPhotoByHash(
            String downloadPhotoHash, String localPhotoHash, String localPhotoMimeType) {
        int isLocalEqual = 1;
        boolean isEqual = StringUtil.isEqualString(downloadPhotoHash, localPhotoHash);
        if (!isEqual) {
            if (!StringUtil.isNullOrEmpty(localPhotoMimeType)) {
                isLocalEqual = 1;
                return isLocalEqual;
            }
            isLocalEqual = 3;
            return isLocalEqual;
        }
        if (StringUtil.isNullOrEmpty(localPhotoMimeType)) {
            isLocalEqual = 2;
            return isLocalEqual;
        }
        isLocalEqual = 0;
        return isLocalEqual;
    }

    /**
     * Fixes WITH_VALUE on the non-profile data URI.
     */
    public static void addNickNameOperation(ArrayList<ContentProviderOperation> operations,
            RawContactBean contacts, long backRef) {
        addNickNameOperation(operations, contacts, backRef, SqlWithValue.WITH_VALUE, false);
    }

    /**
     * contacts must not be null. An empty nickname adds nothing; otherwise one nickname row gets
     * the value in data1.
     */
    public static void addNickNameOperation(ArrayList<ContentProviderOperation> operations,
            RawContactBean contacts, long backRef, SqlWithValue sWithValue, boolean isProfile) {
        String nickname = contacts.getNickName();
        if (StringUtil.isNullOrEmpty(nickname)) {
            return;
        }

        Uri uri = isProfile ? SqlConstants.PROFILE_CONTACT_DATA_URI : SqlConstants.CONTACT_DATA_URI;
        if (SqlWithValue.WITH_VALUE_BACK_REFERENCE.equals(sWithValue)) {
            operations.add(ContentProviderOperation.newInsert(uri)
                    .withValueBackReference("raw_contact_id", (int) backRef)
                    .withValue("mimetype", TAG_NICK_NAME)
                    .withValue("data1", nickname).build());
        } else {
            operations.add(ContentProviderOperation.newInsert(uri)
                    .withValue("raw_contact_id", backRef)
                    .withValue("mimetype", TAG_NICK_NAME)
                    .withValue("data1", nickname).build());
        }
    }

    public static void addPhoneOperation(ArrayList<ContentProviderOperation> operations,
            RawContactBean contacts, long backRef) {
        addPhoneOperation(operations, contacts, backRef, SqlWithValue.WITH_VALUE, false);
    }

    /**
     * Emits phone rows one type group at a time in a fixed order: 2, 1, 3, 7, 12, 4, 5, 6, 20, 10,
     * 17, 13, then custom-labelled phones with type 0. Values within each group are sorted, so the
     * insert order follows this sequence, not the bean's own order.
     */
    public static void addPhoneOperation(ArrayList<ContentProviderOperation> operations,
            RawContactBean contacts, long backRef, SqlWithValue sWithValue, boolean isProfile) {
        addKindFieldsByTypeOperation(operations, TAG_PHONE, 2,
                backRef, contacts.getKindByType(TAG_PHONE, 2), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_PHONE, 1,
                backRef, contacts.getKindByType(TAG_PHONE, 1), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_PHONE, 3,
                backRef, contacts.getKindByType(TAG_PHONE, 3), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_PHONE, 7,
                backRef, contacts.getKindByType(TAG_PHONE, 7), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_PHONE, 12,
                backRef, contacts.getKindByType(TAG_PHONE, 12), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_PHONE, 4,
                backRef, contacts.getKindByType(TAG_PHONE, 4), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_PHONE, 5,
                backRef, contacts.getKindByType(TAG_PHONE, 5), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_PHONE, 6,
                backRef, contacts.getKindByType(TAG_PHONE, 6), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_PHONE, 20,
                backRef, contacts.getKindByType(TAG_PHONE, 20), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_PHONE, 10,
                backRef, contacts.getKindByType(TAG_PHONE, 10), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_PHONE, 17,
                backRef, contacts.getKindByType(TAG_PHONE, 17), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_PHONE, 13,
                backRef, contacts.getKindByType(TAG_PHONE, 13), sWithValue, isProfile);
        addCustomFieldsOperation(operations, TAG_PHONE, 0, backRef,
                contacts.getCustomEntry(TAG_PHONE), sWithValue, isProfile);
    }

    public static void addEmailOperation(ArrayList<ContentProviderOperation> operations,
            RawContactBean contacts, long backRef) {
        addEmailOperation(operations, contacts, backRef, SqlWithValue.WITH_VALUE, false);
    }

    /**
     * Email rows for types 1, 2 and 3, each group sorted, then custom-labelled emails with type 0
     * and the label in data3.
     */
    public static void addEmailOperation(ArrayList<ContentProviderOperation> operations,
            RawContactBean contacts, long backRef, SqlWithValue sWithValue, boolean isProfile) {
        addKindFieldsByTypeOperation(operations, TAG_EMAIL, 1,
                backRef, contacts.getKindByType(TAG_EMAIL, 1), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_EMAIL, 2,
                backRef, contacts.getKindByType(TAG_EMAIL, 2), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_EMAIL, 3,
                backRef, contacts.getKindByType(TAG_EMAIL, 3), sWithValue, isProfile);
        addCustomFieldsOperation(operations, TAG_EMAIL, 0, backRef,
                contacts.getCustomEntry(TAG_EMAIL), sWithValue, isProfile);
    }

    public static void addAddressOperation(ArrayList<ContentProviderOperation> operations,
            RawContactBean contacts, long backRef) {
        addAddressOperation(operations, contacts, backRef, SqlWithValue.WITH_VALUE, false);
    }

    /**
     * Address rows for types 1, 2 and 3 in list order, then custom-labelled addresses with type 0.
     * Addresses are not sorted, unlike the single-value kinds.
     */
    public static void addAddressOperation(ArrayList<ContentProviderOperation> operations,
            RawContactBean contacts, long backRef, SqlWithValue sWithValue, boolean isProfile) {
        addKindFieldsByTypeWithMultiOperation(operations, TAG_ADDRESS,
                1, backRef, contacts.getAddressByType(1), sWithValue, isProfile);
        addKindFieldsByTypeWithMultiOperation(operations, TAG_ADDRESS,
                2, backRef, contacts.getAddressByType(2), sWithValue, isProfile);
        addKindFieldsByTypeWithMultiOperation(operations, TAG_ADDRESS,
                3, backRef, contacts.getAddressByType(3), sWithValue, isProfile);
        addCustomWithMultiFieldsOperation(operations, TAG_ADDRESS, 0,
                backRef, contacts.getCustomAddress(), sWithValue, isProfile);
    }

    public static void addOrganizationOperation(ArrayList<ContentProviderOperation> operations,
            RawContactBean contacts, long backRef) {
        addOrganizationOperation(operations, contacts, backRef, SqlWithValue.WITH_VALUE, false);
    }

    /**
     * Reads data1 and data4 from the bean's organization. When at least one is set, a single
     * organization row is written with both values, the other possibly null, and a fixed 1 in
     * data2.
     */
    public static void addOrganizationOperation(ArrayList<ContentProviderOperation> operations,
            RawContactBean contacts, long backRef, SqlWithValue sWithValue, boolean isProfile) {
        String organization = contacts
                .getOrganizationByType("data1");
        String position = contacts
                .getOrganizationByType("data4");
        if (StringUtil.isNullOrEmpty(organization)
                && StringUtil.isNullOrEmpty(position)) {
            return;
        }

        Uri uri = isProfile ? SqlConstants.PROFILE_CONTACT_DATA_URI : SqlConstants.CONTACT_DATA_URI;
        if (SqlWithValue.WITH_VALUE_BACK_REFERENCE.equals(sWithValue)) {
            operations.add(ContentProviderOperation
                    .newInsert(uri)
                    .withValueBackReference(
                            "raw_contact_id", (int) backRef)
                    .withValue("mimetype", TAG_ORGANIZATION)
                    .withValue(TYPES_M, 1)
                    .withValue("data1", organization)
                    .withValue("data4", position).build());
        } else {
            operations.add(ContentProviderOperation
                    .newInsert(uri)
                    .withValue("raw_contact_id", backRef)
                    .withValue("mimetype", TAG_ORGANIZATION)
                    .withValue(TYPES_M, 1)
                    .withValue("data1", organization)
                    .withValue("data4", position).build());
        }
    }

    public static void addNoteOperation(ArrayList<ContentProviderOperation> operations,
            RawContactBean contacts, long backRef) {
        addNoteOperation(operations, contacts, backRef, SqlWithValue.WITH_VALUE, false);
    }

    /**
     * An empty note adds nothing; otherwise one note row gets the text in data1.
     */
    public static void addNoteOperation(ArrayList<ContentProviderOperation> operations,
            RawContactBean contacts, long backRef, SqlWithValue sWithValue, boolean isProfile) {
        String note = contacts.getNotes();
        if (StringUtil.isNullOrEmpty(note)) {
            return;
        }
        Uri uri = isProfile ? SqlConstants.PROFILE_CONTACT_DATA_URI : SqlConstants.CONTACT_DATA_URI;
        if (SqlWithValue.WITH_VALUE_BACK_REFERENCE.equals(sWithValue)) {
            operations.add(ContentProviderOperation.newInsert(uri)
                    .withValueBackReference("raw_contact_id", (int) backRef)
                    .withValue("mimetype", TAG_NOTE)
                    .withValue("data1", note).build());
        } else {
            operations.add(ContentProviderOperation.newInsert(uri)
                    .withValue("raw_contact_id", backRef)
                    .withValue("mimetype", TAG_NOTE)
                    .withValue("data1", note).build());
        }
    }

    public static void addWebSiteOperation(ArrayList<ContentProviderOperation> operations,
            RawContactBean contacts, long backRef) {
        addWebSiteOperation(operations, contacts, backRef, SqlWithValue.WITH_VALUE, false);
    }

    /**
     * Website rows for types 7, 4 and 5 only. No custom-labelled website path exists, so labelled
     * websites in the bean are not written here.
     */
    public static void addWebSiteOperation(ArrayList<ContentProviderOperation> operations,
            RawContactBean contacts, long backRef, SqlWithValue sWithValue, boolean isProfile) {
        addKindFieldsByTypeOperation(operations, TAG_WEBSITE, 7,
                backRef, contacts.getKindByType(TAG_WEBSITE, 7), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_WEBSITE, 4,
                backRef, contacts.getKindByType(TAG_WEBSITE, 4), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_WEBSITE, 5,
                backRef, contacts.getKindByType(TAG_WEBSITE, 5), sWithValue, isProfile);
    }

    public static void addImOperation(ArrayList<ContentProviderOperation> operations,
            RawContactBean contacts, long backRef) {
        addImOperation(operations, contacts, backRef, SqlWithValue.WITH_VALUE, false);
    }

    /**
     * IM rows for types 0 to 7 through addImPerImp, then custom IM entries with type -1. The
     * custom entries take the addCustomFieldsPerImp path, which writes that -1 to data5 and the
     * label to data6, with no negative-type check.
     */
    public static void addImOperation(ArrayList<ContentProviderOperation> operations,
            RawContactBean contacts, long backRef, SqlWithValue sWithValue, boolean isProfile) {
        addKindFieldsByTypeOperation(operations, TAG_IM, 0,
                backRef, contacts.getKindByType(TAG_IM, 0), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_IM, 1,
                backRef, contacts.getKindByType(TAG_IM, 1), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_IM, 2,
                backRef, contacts.getKindByType(TAG_IM, 2), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_IM, 3,
                backRef, contacts.getKindByType(TAG_IM, 3), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_IM, 4,
                backRef, contacts.getKindByType(TAG_IM, 4), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_IM, 5,
                backRef, contacts.getKindByType(TAG_IM, 5), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_IM, 6,
                backRef, contacts.getKindByType(TAG_IM, 6), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_IM, 7,
                backRef, contacts.getKindByType(TAG_IM, 7), sWithValue, isProfile);
        addCustomFieldsOperation(operations, TAG_IM, -1, backRef,
                contacts.getCustomEntry(TAG_IM), sWithValue, isProfile);
    }

    public static void addEventOperation(ArrayList<ContentProviderOperation> operations,
            RawContactBean contacts, long backRef) {
        addEventOperation(operations, contacts, backRef, SqlWithValue.WITH_VALUE, false);
    }

    /**
     * Types 3 and 4 keep only the first entry of their list, so at most one row each; an empty
     * first entry is still dropped by the empty check in addKindFieldsByTypePerImp. Types 1 and 2
     * write every entry, sorted. Custom events use type 0.
     */
    public static void addEventOperation(ArrayList<ContentProviderOperation> operations,
            RawContactBean contacts, long backRef, SqlWithValue sWithValue, boolean isProfile) {
        ArrayList<String> births = contacts.getKindByType(TAG_EVENT, 3);
        if (births != null && births.size() > 0) {
            addKindFieldsByTypeOperation(operations, TAG_EVENT, TYPES_M, 3,
                    "data1", births.get(0), backRef, sWithValue, isProfile);
        }
        ArrayList<String> lunarBirthdays = contacts.getKindByType(TAG_EVENT, 4);
        if (lunarBirthdays != null && lunarBirthdays.size() > 0) {
            addKindFieldsByTypeOperation(operations, TAG_EVENT, TYPES_M, 4,
                    "data1", lunarBirthdays.get(0), backRef, sWithValue, isProfile);
        }
        addKindFieldsByTypeOperation(operations, TAG_EVENT, 1,
                backRef, contacts.getKindByType(TAG_EVENT, 1), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_EVENT, 2,
                backRef, contacts.getKindByType(TAG_EVENT, 2), sWithValue, isProfile);
        addCustomFieldsOperation(operations, TAG_EVENT, 0, backRef,
                contacts.getCustomEntry(TAG_EVENT), sWithValue, isProfile);
    }

    public static void addRelationOperation(ArrayList<ContentProviderOperation> operations,
            RawContactBean contacts, long backRef) {
        addRelationOperation(operations, contacts, backRef, SqlWithValue.WITH_VALUE, false);
    }

    /**
     * Relation rows for types 1 to 14 in ascending order, each group sorted, then custom relations
     * with type 0.
     */
    public static void addRelationOperation(ArrayList<ContentProviderOperation> operations,
            RawContactBean contacts, long backRef, SqlWithValue sWithValue, boolean isProfile) {
        addKindFieldsByTypeOperation(operations, TAG_RELATION, 1,
                backRef, contacts.getKindByType(TAG_RELATION, 1), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_RELATION, 2,
                backRef, contacts.getKindByType(TAG_RELATION, 2), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_RELATION, 3,
                backRef, contacts.getKindByType(TAG_RELATION, 3), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_RELATION, 4,
                backRef, contacts.getKindByType(TAG_RELATION, 4), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_RELATION, 5,
                backRef, contacts.getKindByType(TAG_RELATION, 5), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_RELATION, 6,
                backRef, contacts.getKindByType(TAG_RELATION, 6), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_RELATION, 7,
                backRef, contacts.getKindByType(TAG_RELATION, 7), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_RELATION, 8,
                backRef, contacts.getKindByType(TAG_RELATION, 8), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_RELATION, 9,
                backRef, contacts.getKindByType(TAG_RELATION, 9), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_RELATION, 10,
                backRef, contacts.getKindByType(TAG_RELATION, 10), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_RELATION, 11,
                backRef, contacts.getKindByType(TAG_RELATION, 11), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_RELATION, 12,
                backRef, contacts.getKindByType(TAG_RELATION, 12), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_RELATION, 13,
                backRef, contacts.getKindByType(TAG_RELATION, 13), sWithValue, isProfile);
        addKindFieldsByTypeOperation(operations, TAG_RELATION, 14,
                backRef, contacts.getKindByType(TAG_RELATION, 14), sWithValue, isProfile);
        addCustomFieldsOperation(operations, TAG_RELATION, 0, backRef,
                contacts.getCustomEntry(TAG_RELATION), sWithValue, isProfile);
    }

    /**
     * Always targets the normal data URI with a literal raw_contact_id; there is no profile or
     * back-reference form. gid is stored in data1 of a group membership row.
     */
    public static void addGroupOperation(ArrayList<ContentProviderOperation> operations,
            String gid, long backRef) {
        if (StringUtil.isNullOrEmpty(gid)) {
            return;
        }
        operations.add(ContentProviderOperation.newInsert(SqlConstants.CONTACT_DATA_URI)
                .withValue("raw_contact_id", backRef)
                .withValue("mimetype", TAG_GROUP)
                .withValue("data1", gid).build());
    }

    public static void addPhotoOperation(
            ArrayList<ContentProviderOperation> operations, long backRef, String path, byte[] photo, String photoMimeType) {
        addPhotoOperation(operations, backRef, path, photo, photoMimeType, SqlWithValue.WITH_VALUE, false);
    }

    /**
     * Adds one insert when either path is non-empty or photo has bytes. path goes to data10 for
     * any mime type. The blob goes to data15 only when photoMimeType equals TAG_PHOTO, so a card
     * photo row carries only its file name. photoMimeType must not be null, since contentEquals is
     * called with it.
     */
    public static void addPhotoOperation(
            ArrayList<ContentProviderOperation> operations, long backRef, String path,
            byte[] photo, String photoMimeType, SqlWithValue sWithValue, boolean isProfile) {
        if (!TextUtils.isEmpty(path) || (photo != null && photo.length != 0)) {
            Uri uri = isProfile ? SqlConstants.PROFILE_CONTACT_DATA_URI : SqlConstants.CONTACT_DATA_URI;
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(uri);
            if (SqlWithValue.WITH_VALUE_BACK_REFERENCE.equals(sWithValue)) {
                builder.withValueBackReference("raw_contact_id",
                        (int) backRef);
                builder.withValue("mimetype", photoMimeType).withValue(
                        "data10", path);
                if (TAG_PHOTO.contentEquals(photoMimeType)) {
                    builder.withValue("data15", photo);
                }
            }
            else {
                builder.withValue("raw_contact_id",
                        backRef);
                builder.withValue("mimetype", photoMimeType).withValue(
                        "data10", path);
                if (TAG_PHOTO.contentEquals(photoMimeType)) {
                    builder.withValue("data15", photo);
                }
            }
            operations.add(builder.build());
        }
    }

    /**
     * Adds one insert per device in getHiCallDeviceList. A null list logs and adds nothing, and an
     * empty list adds nothing. The profile flag chooses both the data URI and which of the two
     * column layouts below is used.
     */
    public static void addHiCallOperation(ArrayList<ContentProviderOperation> operations,
        RawContactBean contacts, long backRef, SqlWithValue sWithValue, boolean isProfile) {
        if (contacts.getHiCallDeviceList() == null) {
            HwLog.w(TAG, "addHiCallOperation device is null");
            return;
        }

        Uri uri = isProfile ? SqlConstants.PROFILE_CONTACT_DATA_URI : SqlConstants.CONTACT_DATA_URI;
        for (HiCallDeviceModel device : contacts.getHiCallDeviceList()) {
            ContentValues values;
            if (isProfile) {
                values = buildValuesForProfileHiCallDevice(device);
            } else {
                values = buildValuesForInsertHiCallData(device);
            }

            if (SqlWithValue.WITH_VALUE_BACK_REFERENCE.equals(sWithValue)) {
                operations.add(ContentProviderOperation.newInsert(uri)
                        .withValueBackReference("raw_contact_id", (int) backRef)
                        .withValues(values).build());
            } else {
                operations.add(ContentProviderOperation.newInsert(uri)
                        .withValue("raw_contact_id", backRef)
                        .withValues(values).build());
            }
        }
    }

    /**
     * Shares data1 and data4 to data9 with the non-profile layout, but fills data10 to data14 from
     * other getters and sets no data15 or sync columns. A null device gives empty values, so the
     * insert would carry only raw_contact_id. Booleans are stored as the strings "true" or
     * "false".
     */
    private static ContentValues buildValuesForProfileHiCallDevice(HiCallDeviceModel device) {
        ContentValues values = new ContentValues();
        if (device == null) {
            HwLog.w(TAG, "buildValuesForInsertHiCallData invalid parameter");
            return values;
        }
        values.put("mimetype", TAG_HICALL);
        values.put("data1", device.getPhoneNumber());
        values.put("data4", device.getComId());
        values.put("data5", device.getDeviceType());
        values.put("data6", Boolean.toString(device.isPrivate()));
        values.put("data7", device.getDeviceProfile());
        values.put("data8", Boolean.toString(device.isSameVibration()));
        values.put("data9", device.getOrdinal());
        values.put("data10", device.getDeviceModel());
        values.put("data11", device.getNickName());
        values.put("data12", device.getHiCallUserName());
        values.put("data13", device.getDeviceId());
        values.put("data14", device.getDeviceStatus());
        return values;
    }

    /**
     * Non-profile layout. data10, data11, data14, data15 and the two data_sync columns come from
     * different getters than in the profile layout, and data12 and data13 are left unset. The log
     * tag text is shared with the profile builder.
     */
    private static ContentValues buildValuesForInsertHiCallData(HiCallDeviceModel device) {
        ContentValues values = new ContentValues();
        if (device == null) {
            HwLog.w(TAG, "buildValuesForInsertHiCallData invalid parameter");
            return values;
        }
        values.put("mimetype", TAG_HICALL);
        values.put("data1", device.getPhoneNumber());
        values.put("data4", device.getComId());
        values.put("data5", device.getDeviceType());
        values.put("data6", Boolean.toString(device.isPrivate()));
        values.put("data7", device.getDeviceProfile());
        values.put("data8", Boolean.toString(device.isSameVibration()));
        values.put("data9", device.getOrdinal());
        values.put("data10", device.getNormalizedNumber());
        values.put("data11", device.getDisplayName());
        values.put("data14", device.getMessageProfile());
        values.put("data15", device.getAccountId());
        values.put("data_sync1", device.getLastLoginTime());
        values.put("data_sync2", device.getInsertTime());
        return values;
    }

    /**
     * Applies the whole list in one applyBatch against the contacts authority. The size check runs
     * before the try, so an oversized list is rejected and left intact. Any list that reaches the
     * try is cleared in finally, whether the batch succeeds or fails, so a caller that wants to
     * retry must rebuild its operations.
     */
    public static void batchOperations(Context context,
            ArrayList<ContentProviderOperation> operations)
            throws SyncAplicationException {
        int size = operations.size();
        if (size > MAX_SIZE) {
            throw new SyncAplicationException(
                    2007,
                    "[batchOperations] applyBatch failed. operations size > "
                            + MAX_SIZE);
        }
        try {
            context.getContentResolver().applyBatch(
                    ContactsContract.AUTHORITY, operations);
        } catch (RemoteException e) {
            // A remote or apply failure surfaces as code 2007, like any other exception.
            HwLog.e(TAG,
                    "[batchOperations] applyBatch failed, RemoteException | OperationApplicationException.");
            throw new SyncAplicationException(2007, "[batchOperations] applyBatch failed.");
        } catch (OperationApplicationException e) {
            HwLog.e(TAG,
                    "[batchOperations] applyBatch failed, RemoteException | OperationApplicationException.");
            throw new SyncAplicationException(2007, "[batchOperations] applyBatch failed.");
        } catch (Exception e) {
            HwLog.e(TAG, "[batchOperations] applyBatch failed.");
            throw new SyncAplicationException(
                    2007,
                    "[batchOperations] applyBatch failed.");
        } finally {
            // Clearing here also empties the list after a success, so the same list object can be
            // reused for the next batch.
            operations.clear();
        }
    }

    /**
     * Joins the ids with commas through StringUtil.arrayToStringForId for use inside an IN clause.
     * A null or empty list logs gid and returns null, which callers must handle.
     */
    public static String getRawContactUuidsForSelection(ArrayList<String> rawContacts, String gid) {
        String filteredRawContacts = null;
        // get the new rawContacts id sync1 for querying
        if (rawContacts != null && !rawContacts.isEmpty()) {
            filteredRawContacts = StringUtil.arrayToStringForId(rawContacts, ",");
        } else {
            HwLog.w(TAG,
                    "[getRawContactUUIDsForSelection]  Group : " + gid
                            + " not have rawContacts.");
        }

        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[getRawContactUUIDsForSelection] rawContacts sync1 : "
                            + filteredRawContacts);
        }
        return filteredRawContacts;
    }

    /**
     * Quotes each non-null value with DatabaseUtils.sqlEscapeString and joins them with commas.
     * Nulls are skipped, so the result can have fewer entries than the input. Example: ["a", null,
     * "b'c"] gives 'a','b''c'.
     */
    private static String toQuotedSqlList(List<String> values) {
        List<String> quoted = new ArrayList<>(values.size());
        for (String value : values) {
            if (value != null) {
                quoted.add(DatabaseUtils.sqlEscapeString(value));
            }
        }
        return TextUtils.join(",", quoted);
    }

    /**
     * Appends to idList the _id of each raw contact whose sync1 is in uuidList. uuidList is placed
     * as given inside IN (...), so it must already be a comma-separated SQL list. A null idList or
     * empty uuidList returns without querying. Failures become SyncAplicationException 2006, and
     * ids appended before a failure stay in idList.
     */
    public static void getRawContactIdList(ArrayList<String> idList, Context context,
            String uuidList) throws SyncAplicationException {
        if (idList == null) {
            HwLog.w(TAG, "[getRawContactIdList] list is null");
            return;
        }

        if (TextUtils.isEmpty(uuidList)) {
            HwLog.w(TAG, "[getRawContactIdList] uuid list is null");
            return;
        }

        String selection = ContactsContract.RawContacts.SYNC1 + " in (" + uuidList + ")";
        Cursor idCur = null;

        try {
            idCur = context.getContentResolver().query(
                            ContactsContract.RawContacts.CONTENT_URI,
                            new String[]{ContactsContract.RawContacts._ID}, selection, null,
                            null);

            if (idCur == null) {
                HwLog.e(TAG, "[getRawContactIdList] cursor return null");
                throw new SyncAplicationException(
                        2006, "SqlHelper [getRawContactIdList] cursor return null");
            }

            if (idCur.moveToFirst()) {
                do {
                    idList.add(idCur.getString(0));
                } while (idCur.moveToNext());
            }
        } catch (SQLException e) {
            HwLog.e(TAG, "[getRawContactIdList] "
                    + ExceptionParser.getExceptionTag("SQLException"));
            throw new SyncAplicationException(
                    2006,
                    "SqlHelper [getRawContactIdList] "
                            + ExceptionParser.getExceptionTag("SQLException"));
        } catch (Exception e) {
            throw new SyncAplicationException(
                    2006,
                    "SqlHelper [getRawContactIdList]");
        } finally {
            if (idCur != null) {
                idCur.close();
            }
        }
    }

    /**
     * Maps sync1 to raw contact _id, not the other way round. Rows come in _id order, so when two
     * raw contacts share a sync1, the larger _id wins; a null sync1 becomes a null key. Any query
     * failure returns the entries read so far, possibly none. Raw contacts marked deleted are left out.
     */
    public static Map<String, String> getUidList(Context context) {
        Map<String, String> uidRawIdMap = new HashMap<>(10);
        if (context == null) {
            return uidRawIdMap;
        }

        Cursor uuidCur = null;
        // The selection excludes the configured blocked account types and binds deleted to "0".
        String uuidSelection = buildSelectionForRawContactEx();
        String[] uuidProjection = {
                ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.SYNC1 };

        try {
            uuidCur = context.getContentResolver().query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    uuidProjection,
                    uuidSelection,
                    new String[] {"0"},
                    ContactsContract.RawContacts._ID);
            // An empty result is logged with the same "cursor return null" message as a real null
            // cursor.
            if (uuidCur == null || !uuidCur.moveToFirst()) {
                HwLog.e(TAG, "[getUidList] cursor return null");
                return uidRawIdMap;
            }

            do {
                String id = uuidCur.getString(0);
                String uid = uuidCur.getString(1);
                uidRawIdMap.put(uid, id);
            } while (uuidCur.moveToNext());
        } catch (SQLException e) {
            HwLog.e(TAG, "[getUidList] " + ExceptionParser.getExceptionTag("SQLException"));
        } catch (SecurityException e) {
            HwLog.e(TAG, "[getUidList] " + ExceptionParser.getExceptionTag("SecurityException"));
        } catch (IllegalStateException e) {
            HwLog.e(TAG, "[getUidList] " + ExceptionParser.getExceptionTag("IllegalStateException"));
        } catch (Exception e) {
            HwLog.e(TAG, "[getUidList], exception occurred.");
        } finally {
            if (uuidCur != null) {
                uuidCur.close();
            }
        }

        return uidRawIdMap;
    }

    /**
     * Splits the ids into those that have a recycle row and the rest. It fills dataMap from normal
     * data rows and recycleDataMap from recycle rows, both mapping file name to photo hash. idMap
     * maps file name to raw contact id and is shared by both passes. A null or empty id array does
     * nothing. Recycle-side failures throw, while normal-side failures are only logged.
     */
    public static void prepareUnStructDataMap(Context context, Map<String, String> dataMap,
            Map<String, String> recycleDataMap, Map<String, String> idMap, String[] rawContactIDs)
            throws SyncAplicationException {
        if (rawContactIDs == null || rawContactIDs.length == 0) {
            HwLog.w(TAG, "[prepareUnStructDataMap] rawContactIDs is unValid");
            return;
        }

        // Arrays.asList gives a fixed-size view over the caller's array, which is only read here.
        List<String> rawContactIDList = Arrays.asList(rawContactIDs);
        List<String> recycleIdList = queryRecycleStatusByLocalId(context, rawContactIDList);
        // Each prepare method returns early when its joined id string is null or empty, so a set
        // with no ids costs no query.
        List<String> normalIdList = StringUtil.excludeRawContactIds(rawContactIDList, recycleIdList);

        prepareNormalUnStructDataMap(context, dataMap, idMap,
                StringUtil.arrayToStringForId(normalIdList, ","));
        prepareRecycleUnStructDataMap(context, recycleDataMap, idMap,
                StringUtil.arrayToStringForId(recycleIdList, ","));
    }

    /**
     * Each recycle row carries a JSON snapshot in column 1, parsed by JsonHelper. For each row,
     * the first photo entry and the first card entry are added. An empty result is only logged,
     * but a SQLException or any other exception becomes code 2006.
     */
    private static void prepareRecycleUnStructDataMap(Context context,
            Map<String, String> dataMap, Map<String, String> idMap, String rawContactIDs)
            throws SyncAplicationException {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[prepareRecycleUnStructDataMap] rawContactIds = " + rawContactIDs);
        }
        if (StringUtil.isNullOrEmpty(rawContactIDs)) {
            return;
        }

        String recyclePhotoSelection = getSelectionForRecyclePhotoId(rawContactIDs);
        Cursor dataCur = null;
        try {
            dataCur = context.getContentResolver().query(
                    RecycleSqlConstants.RecycleUri.CONTENT_URI, SqlUtil.RECYCLE_PHOTO_DATA_PROJECTION,
                    recyclePhotoSelection,
                    new String[]{ContactAccountConfig.getContactAccountNameType()}, null);
            if (dataCur != null && dataCur.moveToFirst()) {
                do {
                    String rawContactId = dataCur.getString(0);
                    String unStructJson = dataCur.getString(1);
                    Map<String, List<ContactUnStructData>> jsonMap =
                            JsonHelper.parseUnStructJson(unStructJson);

                    buildRecycleUnStructDataMapForUpload(jsonMap, TAG_PHOTO, dataMap, idMap,
                            rawContactId);
                    buildRecycleUnStructDataMapForUpload(jsonMap, TAG_CAMCARD, dataMap, idMap,
                            rawContactId);
                } while (dataCur.moveToNext());
            } else {
                HwLog.w(TAG, "[prepareRecycleUnStructDataMap] dataCur is null");
            }
        } catch (SQLException e) {
            HwLog.e(TAG, "[prepareRecycleUnStructDataMap] "
                    + ExceptionParser.getExceptionTag("SQLException"));
            throw new SyncAplicationException(
                    2006,
                    "SqlHelper [prepareRecycleUnStructDataMap] "
                            + ExceptionParser.getExceptionTag("SQLException"));
        } catch (Exception e) {
            throw new SyncAplicationException(
                    2006,
                    "SqlHelper [prepareRecycleUnStructDataMap] ");
        } finally {
            if(dataCur != null) {
                dataCur.close();
            }
        }
    }

    /**
     * Uses only the first element of the list stored for the mime type. An entry with no file name
     * (data10) is logged and skipped, but a null hash is still stored. When two contacts share a
     * file name, the later row overwrites both maps.
     */
    private static void buildRecycleUnStructDataMapForUpload(
            Map<String, List<ContactUnStructData>> jsonMap, String mimeType,
            Map<String, String> dataMap, Map<String, String> idMap, String rawContactId) {
        if (jsonMap.containsKey(mimeType)) {
            ContactUnStructData jsonData = jsonMap.get(mimeType).get(0);
            String fileName = jsonData.getData10();
            String photoHash = jsonData.getData14();
            if (StringUtil.isNullOrEmpty(fileName)) {
                HwLog.e(TAG, "[buildRecycleUnStructDataMapForUpload] photo don't have data10.");
            } else {
                dataMap.put(fileName, photoHash);
                idMap.put(fileName, rawContactId);
                if (HwLog.IS_HWFLOW) {
                    HwLog.i(TAG, "[buildRecycleUnStructDataMapForUpload] "
                            + rawContactId + ", " + fileName + ", " + photoHash);
                }
            }
        }
    }

    /**
     * Rows missing a file name (column 2) or a hash (column 3) are logged and skipped. Every row
     * is logged when flow logging is on. Failures are only logged, which leaves whatever was
     * already added in the maps.
     */
    private static void prepareNormalUnStructDataMap(Context context, Map<String, String> dataMap,
            Map<String, String> idMap, String rawContactIDs) {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[prepareNormalUnStructDataMap] rawContactIDs = " + rawContactIDs);
        }
        if (StringUtil.isNullOrEmpty(rawContactIDs)) {
            return;
        }
        String photoSelection = getSelectionForNormalPhotoId(rawContactIDs);
        Cursor dataCur = null;
        try {
            dataCur = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI, SqlUtil.PHOTO_DATA_PROJECTION, photoSelection,
                    new String[]{
                            TAG_PHOTO,
                            TAG_CAMCARD,
                            ContactAccountConfig.getContactAccountName(),
                            ContactAccountConfig.getContactAccountNameType()
                    },
                    null);
            if (dataCur != null && dataCur.moveToFirst()) {
                do {
                    String rawContactId = dataCur.getString(0);
                    String fileName = dataCur.getString(2);
                    String photoHash = dataCur.getString(3);

                    if (StringUtil.isNullOrEmpty(fileName)) {
                        HwLog.e(TAG,
                                "[prepareNormalUnStructDataMap] photo don't have data10.");
                    } else if (StringUtil.isNullOrEmpty(photoHash)) {
                        HwLog.e(TAG,
                                "[prepareNormalUnStructDataMap] photo don't have data14.");
                    } else {
                        dataMap.put(fileName, photoHash);
                        idMap.put(fileName, rawContactId);
                    }

                    if (HwLog.IS_HWFLOW) {
                        HwLog.i(TAG, "[prepareNormalUnStructDataMap] " + rawContactId
                                + ", " + fileName + ", " + photoHash);
                    }
                } while (dataCur.moveToNext());
            } else {
                HwLog.w(TAG, "[prepareNormalUnStructDataMap] dataCur is null");
            }
        } catch (SQLException e) {
            HwLog.e(TAG, "[prepareNormalUnStructDataMap] "
                    + ExceptionParser.getExceptionTag("SQLException"));
        } catch (Exception e) {
            HwLog.e(TAG, "prepareNormalUnStructDataMap, exception occurred.");
        } finally {
            if (dataCur != null) {
                dataCur.close();
            }
        }
    }

    /**
     * The placeholders bind, in order, the photo mime type, the card mime type, the account name
     * and the account type, matching the arguments in prepareNormalUnStructDataMap. rawContactIDs
     * is spliced into IN (...) as given.
     */
    private static String getSelectionForNormalPhotoId(String rawContactIDs) {
        StringBuilder sb = new StringBuilder(256);
        sb.append("(").append("mimetype").append("=? or ").append("mimetype").append(" =?");
        sb.append(") AND ").append("account_name").append("=? AND ");
        sb.append("account_type").append("=? AND ");
        sb.append("raw_contact_id").append(" IN (").append(rawContactIDs).append(") AND ");
        sb.append("data14").append(" IS NOT NULL");
        return sb.toString();
    }

    /**
     * One placeholder, for delete_account, which callers bind to the account type. The ids are
     * spliced into IN (...) as given.
     */
    private static String getSelectionForRecyclePhotoId(String rawContactIDs) {
        StringBuilder sb = new StringBuilder(256);
        sb.append("delete_account").append("=? AND ");
        sb.append("raw_contact_id").append(" IN (").append(rawContactIDs).append(")");
        return sb.toString();
    }

    /**
     * For each downloaded item, looks up the file by name in the sync download directory. The file
     * is written into the recycle entry when the raw contact has a recycle row, and into the raw
     * contact's display photo otherwise. Items with a null name or id, or with no file on disk,
     * are skipped. A failed save only logs, but an id that does not parse makes saveNormalPhoto
     * throw 3000 and ends the loop. isSaved holds only the last item's result.
     */
    public static void insertUnStructData(Context context, List<UnstructData> unstructDataList)
            throws SyncAplicationException {
        if (unstructDataList == null) {
            return;
        }

        boolean isSaved = false;
        Map<String, Boolean> isDeletedMap = getRawContactStatus(context, unstructDataList);
        for (UnstructData unstructData : unstructDataList) {
            if (unstructData == null) {
                HwLog.w(TAG, "[insertUnStructData] invalid unStructData, ignored.");
                continue;
            }

            String fileName = unstructData.getName();
            if (fileName == null) {
                HwLog.w(TAG, "[insertUnStructData] invalid fileName, ignored.");
                continue;
            }

            String rawContactId = unstructData.getId();
            if (rawContactId == null) {
                HwLog.w(TAG, "[insertUnStructData] invalid rawContactId, must not null");
                continue;
            }

            // getRawContactStatus put every non-null id from this same list into the map, so the
            // lookup finds a value here.
            boolean isDeleted = isDeletedMap.get(rawContactId);
            // A missing file is skipped without a log.
            File file = new File(IoUtil.getSyncDownloadDir(context), fileName);
            if (!file.exists()) {
                continue;
            }

            DataLabelUtils.setMediumLevelDataLabel(context, file.getPath());
            if (isDeleted) {
                isSaved = saveRecyclePhoto(context, rawContactId, file, true);
            } else {
                isSaved = saveNormalPhoto(context, rawContactId, file, true);
            }

            if (!isSaved) {
                HwLog.w(TAG, "[insertUnStructData] fail : rawContactId = " + rawContactId);
            }
        }
    }

    /**
     * Builds a map from id to "has a recycle row" for every non-null id, using one recycle query.
     * Duplicate ids map to the same value. A list with only null ids skips the query and returns
     * an empty map.
     */
    private static Map<String, Boolean> getRawContactStatus(Context context,
            List<UnstructData> unstructDataList) throws SyncAplicationException {
        Map<String, Boolean> isDeletedMap = new HashMap<>(16);
        List<String> rawContactIdList = new ArrayList<>(10);

        for (UnstructData unstructData : unstructDataList) {
            String rawContactId = unstructData == null ? null : unstructData.getId();
            if (rawContactId == null) {
                HwLog.w(TAG, "[insertUnStructData] invalid rawContactId, must not null");
                continue;
            }
            rawContactIdList.add(rawContactId);
        }

        if (rawContactIdList.size() > 0) {
            List<String> recycleIdList = queryRecycleStatusByLocalId(context, rawContactIdList);
            for (String rawId : rawContactIdList) {
                if (recycleIdList.contains(rawId)) {
                    isDeletedMap.put(rawId, true);
                } else {
                    isDeletedMap.put(rawId, false);
                }
            }
        }
        return isDeletedMap;
    }

    /**
     * Returns the ids from rawContactIdList that have a recycle row for this account type with
     * deleted 0, or with deleted 1 and dirty 1. Only a finally block is present, so a query
     * exception propagates unchanged, while a null cursor becomes code 2006.
     */
    private static List<String> queryRecycleStatusByLocalId(Context context,
            List<String> rawContactIdList) throws SyncAplicationException {
        List<String> recycleIdList = new ArrayList<>(10);
        if (rawContactIdList.size() == 0) {
            return recycleIdList;
        }
        Cursor recycleCursor = null;
        String selection = buildSelectionForRawContact(
                StringUtil.arrayToStringForId(rawContactIdList, ","), false);
        String[] selectionArgs = new String[] {
                ContactAccountConfig.getContactAccountNameType()
        };

        try {
            recycleCursor = context.getContentResolver().query(
                    RecycleSqlConstants.RecycleUri.CONTENT_URI,
                    new String[] { "raw_contact_id" },
                    selection,
                    selectionArgs,
                    "raw_contact_id");
            if (recycleCursor == null) {
                HwLog.e(TAG, "[buildWithDeletedRawContact] cursor return null");
                throw new SyncAplicationException(
                        2006,
                        "SqlHelper buildWithDeletedRawContact, cursor return null");
            }
            if (recycleCursor.moveToFirst()) {
                do {
                    String rawContactId = recycleCursor.getString(0);
                    if (rawContactId != null) {
                        recycleIdList.add(rawContactId);
                    }
                } while (recycleCursor.moveToNext());
            }
        } finally {
            if (recycleCursor != null) {
                recycleCursor.close();
            }
        }
        return recycleIdList;
    }

    /**
     * Finds which of the contact's photo or card rows has data10 equal to the file name, then
     * writes the file to the raw contact's display_photo URI. An id that does not parse throws
     * 3000. When no row matches, it returns false before savePhotoFromFileToUri, so the downloaded
     * file is not deleted in that case.
     */
    private static boolean saveNormalPhoto(Context context, String rawContactIdStr, File file,
            boolean deleteBigPhoto) throws SyncAplicationException {
        // -1 is the fallback given to parseLong and is treated as invalid, so a literal id of -1
        // is rejected too.
        long rawContactId = ParseHelper.parseLong(rawContactIdStr, -1L);
        if (rawContactId == -1L) {
            HwLog.w(TAG, "[saveNormalPhoto] INVALID_VALUE");
            throw new SyncAplicationException(3000,
                    "SqlHelper [saveNormalPhoto] INVALID_VALUE");
        }

        String fileName = file.getName();
        String mimeType = getMimeTypeByLocalFileName(context, rawContactId, fileName);
        if (mimeType == null) {
            HwLog.w(TAG,
                    "[saveNormalPhoto] local file name don't match download unStruct Data, and "
                            + "input file name is " + fileName);
            return false;
        }

        Uri rawContactUri = ContentUris.withAppendedId(
                ContactsContract.RawContacts.CONTENT_URI, rawContactId);
        Uri photoDestUri = Uri.withAppendedPath(rawContactUri,
                "display_photo");
        // caller_is_syncadapter=1 tells the contacts provider that the write comes from a sync
        // adapter, so the provider does not mark the contact dirty for this write.
        photoDestUri = photoDestUri.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "1")
                .build();

        // A card file adds the key_camcard_mimetype parameter with the card mime type; a photo
        // file uses the plain URI.
        if (TAG_CAMCARD.contentEquals(mimeType)) {
            photoDestUri = photoDestUri.buildUpon()
                    .appendQueryParameter("key_camcard_mimetype", SqlHelper.TAG_CAMCARD)
                    .build();
        }

        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[saveNormalPhoto] photoDestUri = " + photoDestUri.toString());
        }
        return savePhotoFromFileToUri(context, file, photoDestUri, deleteBigPhoto);
    }

    /**
     * Builds "account_type NOT IN ('<list>') AND deleted=?". The block list string is put between
     * a single pair of quotes as given, and deleted is left to the caller's argument.
     */
    private static String buildSelectionForRawContactEx() {
        StringBuilder selection = new StringBuilder(1024);
        String accountBlockList = ContactAccountConfig.getAccountBlockList();
        selection.append("account_type").append(" NOT IN ('")
                .append(accountBlockList).append("') AND deleted=?");
        return selection.toString();
    }

    /**
     * Three placeholders: dirty, account name and account type. hasDirtyData binds them to "1" and
     * the configured account.
     */
    private static String buildSelectionForRawContact() {
        StringBuilder selection = new StringBuilder();
        selection.append("dirty").append("=?")
                .append(" AND ")
                .append("account_name").append("=?")
                .append(" AND ")
                .append("account_type").append("=?");
        return selection.toString();
    }

    /**
     * With isLocalIdMode false, the ids restrict raw_contact_id; with true, the selection covers
     * the whole account type. Either way, it matches rows with deleted 0, or with deleted 1 and
     * dirty 1. Example: ids "4,7" gives "raw_contact_id IN (4,7) AND delete_account=? AND
     * (deleted=0 OR (deleted=1 AND dirty=1))".
     */
    private static String buildSelectionForRawContact(String rawContactIds, boolean isLocalIdMode) {
        StringBuilder selection = new StringBuilder();
        if (!isLocalIdMode) {
            selection.append("raw_contact_id");
            selection.append(" IN (");
            selection.append(rawContactIds);
            selection.append(") AND ");
        }
        selection.append("delete_account").append("=? AND (");
        selection.append("deleted").append("=0 OR (");
        selection.append("deleted").append("=1 AND ");
        selection.append("dirty").append("=1))");
        return selection.toString();
    }

    /**
     * The target is the recycle URI, then the id, then display_photo, then the file name, with
     * caller_is_syncadapter=1. withAppendedPath encodes the id, while appendEncodedPath adds the
     * file name as an already-encoded segment.
     */
    private static boolean saveRecyclePhoto(Context context, String rawContactIdStr, File file,
            boolean deleteBigPhoto) {
        Uri recycleUri = Uri.withAppendedPath(RecycleSqlConstants.RecycleUri.CONTENT_URI, rawContactIdStr);
        Uri photoDestUri = recycleUri.buildUpon()
                .appendEncodedPath("display_photo")
                .appendEncodedPath(file.getName())
                .appendQueryParameter("caller_is_syncadapter", "1")
                .build();

        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[saveRecyclePhoto] photoDestUri = " + photoDestUri.toString());
        }
        return savePhotoFromFileToUri(context, file, photoDestUri, deleteBigPhoto);
    }

    /**
     * Scans the contact's photo and card rows and returns the mime type of the first row whose
     * data10 equals localFileName exactly. It returns null when none matches. A null cursor and
     * any query error become code 2006.
     */
    private static String getMimeTypeByLocalFileName(Context context, long rawContactId,
            String localFileName) throws SyncAplicationException {
        String mimeType = null;
        Cursor photoCur = null;
        try {
            photoCur = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI, new String[] {"mimetype", "data10"},
                    "raw_contact_id" + "=? and (" + "mimetype" + "=? or " + "mimetype"
                            + "=?)",
                    new String[] {
                            String.valueOf(rawContactId),
                            TAG_PHOTO,
                            TAG_CAMCARD
                    },
                    null);
            if (photoCur == null) {
                HwLog.e(TAG, "[getMimeTypeByLocalFileName] photoCur return null");
                throw new SyncAplicationException(
                        2006,
                        "SqlHelper [getMimeTypeByLocalFileName] photoCur return null");
            }
            if (photoCur.moveToFirst()) {
                do {
                    String downloadFileName = photoCur.getString(1);
                    if (downloadFileName == null) {
                        HwLog.w(TAG, "[getMimeTypeByLocalFileName] localName is null.");
                    }
                    // contentEquals is case-sensitive, and rows with a null data10 never match.
                    if (downloadFileName != null && downloadFileName.contentEquals(localFileName)) {
                        mimeType = photoCur.getString(0);
                        break;
                    }
                } while (photoCur.moveToNext());
            }
        } catch (SQLException e) {
            HwLog.e(TAG, "[getMimeTypeByLocalFileName] "
                    + ExceptionParser.getExceptionTag("SQLException"));
            throw new SyncAplicationException(
                    2006,
                    "SqlHelper [getMimeTypeByLocalFileName] "
                            + ExceptionParser.getExceptionTag("SQLException"));
        } catch (Exception e) {
            throw new SyncAplicationException(
                    2006,
                    "SqlHelper [getMimeTypeByLocalFileName] ");
        } finally {
            if(photoCur != null) {
                photoCur.close();
            }
        }

        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[getMimeTypeByLocalFileName] " + mimeType + ", " + localFileName);
        }
        return mimeType;
    }

    /**
     * Opens outputUri read-write through the resolver and copies the file in 16384-byte chunks. It
     * returns true only after the whole copy. A null argument, a null descriptor, an IOException
     * or a SecurityException returns false. The finally block closes both streams before the
     * descriptor and, when deleteBigPhoto is set, deletes the input file whether or not the copy
     * succeeded.
     */
    private static boolean savePhotoFromFileToUri(Context context, File file, Uri outputUri,
            boolean deleteBigPhoto) {
        FileInputStream fileInputStream = null;
        byte[] buffer = null;
        FileOutputStream outputStream = null;
        AssetFileDescriptor photoFd = null;
        try {
            if (outputUri == null || file == null) {
                HwLog.e(TAG, "[savePhotoFromFileToUri] outputUri == null || inputUri == null");
            } else {
                photoFd = context.getContentResolver().openAssetFileDescriptor(outputUri, "rw");
                if (photoFd != null) {
                    outputStream = photoFd.createOutputStream();
                    fileInputStream = new FileInputStream(file);
                    buffer = new byte[16384];
                    int bytes = fileInputStream.read(buffer);
                    // read returns -1 at end of file, which ends the loop.
                    while (bytes > 0) {
                        outputStream.write(buffer, 0, bytes);
                        bytes = fileInputStream.read(buffer);
                    }
                    return true;
                }
            }
        } catch (IOException e) {
            HwLog.e(TAG, "[savePhotoFromFileToUri] IOException");
        } catch (SecurityException e) {
            HwLog.e(TAG, "[savePhotoFromFileToUri] SecurityException");
        } finally {
            IoUtil.closeQuietly(fileInputStream);
            IoUtil.closeQuietly(outputStream);
            if (deleteBigPhoto && file != null && !file.delete()) {
                HwLog.w(TAG, "[savePhotoFromUriToUri] unzip file delete error!");
            }
            IoUtil.closeQuietly(photoFd);
        }
        return false;
    }

    /**
     * Null content is stored with putNull, so the column is explicitly cleared to NULL rather than
     * left out of the values.
     */
    public static void putContentValue(ContentValues value, String columnName, String content) {
        if (content == null) {
            value.putNull(columnName);
        } else {
            value.put(columnName, content);
        }
    }

    /**
     * Queues one delete that clears this contact's data rows before they are rewritten. The photo
     * row is kept unless diffWithLocalPhoto is 1 or 3, and the card row is kept unless diffWithCardPhoto
     * is 1 or 3. The selection has one placeholder for raw_contact_id, then one per kept mime
     * type, and each branch sets the argument array to match. Example: diffWithLocalPhoto 3 and
     * diffWithCardPhoto 0 give "raw_contact_id=? and mimetype != ?" with {id, card mime type}. That
     * removes every row of the contact, the photo included, and keeps only the card row.
     */
    public static void prepareRawContactForUpdate(ArrayList<ContentProviderOperation> operations,
            String rawContactId, int diffWithLocalPhoto, int diffWithCardPhoto, boolean hasKeepIds, List<Long> keepIds, boolean isProfile) {
        // 1 and 3 are the "differs" results of the compare methods above, so those rows are
        // deleted. 0 and 2 keep the row. For the card, -1 and any value other than 1 or 3 keep it.
        boolean deletePhoto = (diffWithLocalPhoto == 1)
                || (diffWithLocalPhoto == 3);
        boolean deleteCard = (diffWithCardPhoto != -1)
                && ((diffWithCardPhoto == 1) || (diffWithCardPhoto == 3));

        String dataSelection = "mimetype" + " != ?";
        String[] selectionArgs = new String[]{
                rawContactId
        };
        // "1=1" makes the data part always true, so every data row of the contact is deleted and
        // selectionArgs holds only the id.
        if (deletePhoto && deleteCard) {
            dataSelection = "1=1";
        } else if (deletePhoto) {
            selectionArgs = new String[]{
                    rawContactId,
                    TAG_CAMCARD
            };
        } else if (deleteCard) {
            selectionArgs = new String[]{
                    rawContactId,
                    TAG_PHOTO
            };
        } else {
            // Both rows are kept: the two mime types are excluded with two placeholders, after the
            // id.
            selectionArgs = new String[]{
                    rawContactId,
                    TAG_PHOTO,
                    TAG_CAMCARD
            };
            dataSelection = "(" + "mimetype" + " != ? AND " + "mimetype" + " != ?" + ")";
        }

        // With hasKeepIds, rows whose _id is in keepIds survive the delete. The ids are spliced
        // into the SQL text rather than bound.
        if(hasKeepIds && keepIds != null) {
            dataSelection += " AND (" + "_id" + " NOT IN (" + StringUtil.getSqlArrayStringBuilder(keepIds).toString() + "))";
        }

        // The target URI follows isProfile, while the keepIds clause above follows hasKeepIds.
        Uri uri = isProfile ? SqlConstants.PROFILE_CONTACT_DATA_URI : SqlConstants.CONTACT_DATA_URI;
        // The delete is only queued. The data selection is appended after "raw_contact_id=? and",
        // so the first argument always binds the id. Example with both rows kept and keepIds set:
        // "raw_contact_id=? and (mimetype != ? AND mimetype != ?) AND (_id NOT IN (<keepIds>))"
        // with {id, photo type, card type}.
        operations.add(ContentProviderOperation.newDelete(uri)
                .withSelection("raw_contact_id" + "=? and " + dataSelection, selectionArgs).build());

    }

    /**
     * For a photo or card whose compare code is 0, queues an update that rewrites only data10 to
     * the bean's file name and keeps the stored row. Any other code, including 2, queues nothing
     * for that row.
     */
    public static void updateFileNameForUnChangedFile(ArrayList<ContentProviderOperation> operations,
            RawContactBean contacts, String rawContactId, int diffWithLocalPhoto, int diffWithCardPhoto, boolean isProfile) {
        String[] photoSelectionArgs = new String[]{
                rawContactId,
                TAG_PHOTO
        };
        String[] cardSelectionArgs = new String[]{
                rawContactId,
                TAG_CAMCARD
        };

        Uri uri = isProfile ? SqlConstants.PROFILE_CONTACT_DATA_URI : SqlConstants.CONTACT_DATA_URI;
        if (diffWithLocalPhoto == 0) {
            operations.add(
                    ContentProviderOperation.newUpdate(uri)
                            .withValue("data10", contacts.getPhotoFileName())
                            .withSelection(
                                    "raw_contact_id" + "=? and " + "mimetype"
                                            + "=?", photoSelectionArgs).build());
        }

        if (diffWithCardPhoto == 0) {
            operations.add(
                    ContentProviderOperation.newUpdate(uri)
                            .withValue("data10", contacts.getCardFileName())
                            .withSelection("raw_contact_id"
                                    + "=? and " + "mimetype" + "=?",
                            cardSelectionArgs).build());
        }
    }

    public static void addPhoneOperationForVoiceBox(
            ArrayList<ContentProviderOperation> operations, RawContactBean contacts, long backRef) {
        addPhoneOperationForVoiceBox(operations, contacts, backRef, SqlWithValue.WITH_VALUE, false);
    }

    /**
     * Walks getDeviceCustomList and uses only arrays of exactly four elements with a non-null
     * entry at index 1. Each one becomes a phone-row update through addCustomWithMultiFieldsPer.
     * Those updates match by number, so the phone inserts must come earlier in the same batch.
     * contacts and its device list must not be null.
     */
    public static void addPhoneOperationForVoiceBox(
        ArrayList<ContentProviderOperation> operations, RawContactBean contacts,
        long backRef, SqlWithValue sWithValue, boolean isProfile) {
        int size = contacts.getDeviceCustomList().size();
        for (int i = 0; i < size; i++) {
            String[] custom = contacts.getDeviceCustomList().get(i);
            if (custom == null || custom.length != 4) {
                continue;
            }
            String label = custom[1];

            if (label != null) {
                addCustomWithMultiFieldsPer(operations, TAG_PHONE, 0, label,
                        custom, backRef, sWithValue, isProfile);
            }
        }
    }

    /**
     * Queues an update of the raw contact row whose _id is the bean's id, setting sync3 to the
     * bean's unstructured uid. It always uses the non-profile raw contacts URI.
     */
    public static void updateUnStructUuidOperation(List<ContentProviderOperation> operations,
            RawContactBean contact) {
        String rawContactId = contact.getId();
        String unStructUUID = contact.getUnStructUid();

        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[updateUnStructUUIDOperation] " + rawContactId + ", " + unStructUUID);
        }

        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newUpdate(SqlConstants.CONTACT_RAW_URI);
        builder.withSelection("_id" + "=?", new String[] { rawContactId })
                .withValue("sync3", unStructUUID);
        operations.add(builder.build());
    }

    /**
     * Runs immediately instead of queuing an operation. It puts NULL into sync1, sync2 and sync3
     * through an update with no selection, passing the configured account name and type as query
     * parameters on the raw contacts URI.
     */
    public static void cleanSyncField(Context context) {
        ContentValues cv = new ContentValues();
        cv.putNull("sync1");
        cv.putNull("sync2");
        cv.putNull("sync3");

        Uri rawUri = SqlConstants.CONTACT_RAW_URI.buildUpon()
                .appendQueryParameter("account_name",
                        ContactAccountConfig.getContactAccountName())
                .appendQueryParameter("account_type",
                        ContactAccountConfig.getContactAccountNameType()).build();

        context.getContentResolver().update(rawUri, cv, null, null);
    }

    /**
     * Four placeholders: photo mime type, card mime type, account name and account type, bound by
     * getQueryData. Both data10 and sync3 must be non-null.
     */
    private static String getSelectionForNormalUnStructData() {
        StringBuilder sb = new StringBuilder(256);
        sb.append("(").append("mimetype").append("=? or ").append("mimetype").append(" =?");
        sb.append(") AND ").append("account_name").append("=? AND ");
        sb.append("account_type").append("=? AND ");
        sb.append("data10").append(" IS NOT NULL");
        sb.append(" AND ").append("sync3").append(" IS NOT NULL");
        return sb.toString();
    }

    /**
     * Adds "_id IN (...)" with the ids spliced as given.
     */
    private static String getSelectionForNormalUnStructDataByIds(String rawContactIDs) {
        StringBuilder sb = new StringBuilder(256);
        sb.append(getSelectionForNormalUnStructData()).append(" AND ");
        sb.append("_id").append(" IN (").append(rawContactIDs).append(")");
        return sb.toString();
    }

    /**
     * One placeholder, for delete_account. It requires both a stored snapshot (backup_unstruct)
     * and sync3.
     */
    private static String getSelectionForRecycleUnStructData() {
        StringBuilder sb = new StringBuilder(256);
        sb.append("delete_account").append("=? AND ");
        sb.append("backup_unstruct").append(" IS NOT NULL");
        sb.append(" AND ").append("sync3").append(" IS NOT NULL");
        return sb.toString();
    }

    /**
     * Adds "raw_contact_id IN (...)" with the ids spliced as given.
     */
    private static String getSelectionForRecycleUnStructDataByIds(String rawContactIDs) {
        StringBuilder sb = new StringBuilder(256);
        sb.append(getSelectionForRecycleUnStructData()).append(" AND ");
        sb.append("raw_contact_id").append(" IN (").append(rawContactIDs).append(")");
        return sb.toString();
    }

    /**
     * Collects items for the whole account from normal rows first, then recycle rows. The returned
     * list is the one buildNormalUnStructData created, with the recycle items appended to it.
     */
    public static List<UnstructData> buildUnStructData(Context context)
            throws SyncAplicationException {
        List<UnstructData> unstructDataList = buildNormalUnStructData(context, null);
        List<UnstructData> recycleUnstructDataList = buildRecycleUnStructData(context, null);
        unstructDataList.addAll(recycleUnstructDataList);
        return unstructDataList;
    }

    /**
     * Reads the id from column 0, the file name from 1, the photo file id (data14) from 2 and the
     * unstructured uid (sync3) from 3. Rows without an unstructured uid or a file name are skipped.
     * Only rows whose photo file id is null produce an entry, with the unstructured uid as its
     * unstruct uuid. A null or empty id list queries all rows of the account.
     */
    public static List<UnstructData> buildNormalUnStructData(Context context,
            List<String> localIdList) throws SyncAplicationException {
        // A null or empty id list falls back to the account-wide selection, so an empty list means
        // "all", not "none".
        String photoSelection = null;
        if (localIdList == null || localIdList.size() == 0) {
            photoSelection = getSelectionForNormalUnStructData();
        } else {
            photoSelection = getSelectionForNormalUnStructDataByIds(
                    StringUtil.arrayToStringForId(localIdList, ","));
        }
        List<UnstructData> photoList = new ArrayList<>(10);
        Cursor photoCur = null;
        try {
            photoCur = getQueryData(context, photoSelection);
            if (photoCur == null) {
                HwLog.e(TAG, "[buildNormalUnStructData] photoCur return null");
                throw new SyncAplicationException(
                        2006,
                        "SqlHelper [buildNormalUnStructData] photoCur return null");
            }
            if (photoCur.moveToFirst()) {
                do {
                    String fileName = photoCur.getString(1);
                    String photoFileId = photoCur.getString(2);
                    String unStructUid = photoCur.getString(3);
                    // In a do-while loop, continue jumps to the moveToNext condition, so a skipped
                    // row does not end the loop.
                    if (TextUtils.isEmpty(unStructUid) || TextUtils.isEmpty(fileName)) {
                        continue;
                    }
                    long rawContactId = photoCur.getLong(0);
                    if (photoFileId == null) {
                        UnstructData photoData = new UnstructData();
                        photoData.setId(String.valueOf(rawContactId));
                        photoData.setName(fileName);
                        photoData.setUnstruct_uuid(unStructUid);
                        photoList.add(photoData);
                        HwLog.w(TAG, "[buildNormalUnStructData] Missed unStructData: "
                                + rawContactId + ";" + unStructUid + ";" + fileName);
                    }
                } while (photoCur.moveToNext());
            }
        } catch (SQLException e) {
        	HwLog.e(TAG, "[buildNormalUnStructData] " +
        		ExceptionParser.getExceptionTag("SQLException"));
            throw new SyncAplicationException(
                    2006,
                    "SqlHelper [buildNormalUnStructData] "
                            + ExceptionParser.getExceptionTag("SQLException"));
        } catch (Exception e) {
            throw new SyncAplicationException(
                    2006,
                    "SqlHelper [buildNormalUnStructData] ");
        } finally {
            if(photoCur != null) {
                photoCur.close();
            }
        }

        return photoList;
    }

    /**
     * Queries RawContactsEntity, which joins raw contacts with their data rows, so the raw
     * contact's sync3 and the photo row's data10 can be filtered together. The four arguments
     * match the placeholders of getSelectionForNormalUnStructData.
     */
    private static Cursor getQueryData(Context context, String photoSelection) {
        return context.getContentResolver().query(
                ContactsContract.RawContactsEntity.CONTENT_URI,
                SqlUtil.RAW_CONTACTS_ENTITY_PHOTO_PROJECTION,
                photoSelection,
                new String[] {
                        TAG_PHOTO,
                        TAG_CAMCARD,
                        ContactAccountConfig.getContactAccountName(),
                        ContactAccountConfig.getContactAccountNameType()
                },
                null);
    }

    /**
     * Recycle counterpart of buildNormalUnStructData. Each row's JSON snapshot is parsed, and its
     * first photo entry and first card entry are checked; column 2 holds the uid. A null or empty
     * id list covers the whole account type. A null cursor or any error becomes code 2006.
     */
    public static List<UnstructData> buildRecycleUnStructData(Context context,
            List<String> localIdList) throws SyncAplicationException {
        String recycleUnstructSelection = null;
        if (localIdList == null || localIdList.size() == 0) {
            recycleUnstructSelection = getSelectionForRecycleUnStructData();
        } else {
            recycleUnstructSelection = getSelectionForRecycleUnStructDataByIds(
                    StringUtil.arrayToStringForId(localIdList, ","));
        }

        Cursor recycleUnstructCur = null;
        List<UnstructData> photoList = new ArrayList<>(10);
        try {
            recycleUnstructCur = context.getContentResolver().query(
                    RecycleSqlConstants.RecycleUri.CONTENT_URI,
                    SqlUtil.RECYCLE_PHOTO_DATA_PROJECTION,
                    recycleUnstructSelection,
                    new String[] { ContactAccountConfig.getContactAccountNameType() },
                    null);
            if (recycleUnstructCur == null) {
                HwLog.e(TAG, "[buildRecycleUnStructData] photoCur return null");
                throw new SyncAplicationException(2006,
                        "SqlHelper [buildRecycleUnStructData] photoCur return null");
            }

            if (recycleUnstructCur.moveToFirst()) {
                do {
                    String rawContactId = recycleUnstructCur.getString(0);
                    String unStructJson = recycleUnstructCur.getString(1);
                    String unStructUid = recycleUnstructCur.getString(2);
                    Map<String, List<ContactUnStructData>> jsonMap =
                            JsonHelper.parseUnStructJson(unStructJson);

                    buildRecycleUnStructDataMapForDownload(jsonMap, TAG_PHOTO, photoList,
                            rawContactId, unStructUid);
                    buildRecycleUnStructDataMapForDownload(jsonMap, TAG_CAMCARD, photoList,
                            rawContactId, unStructUid);
                } while (recycleUnstructCur.moveToNext());
            }
        } catch (SQLException e) {
            HwLog.e(TAG, "[buildRecycleUnStructData] "
                    + ExceptionParser.getExceptionTag("SQLException"));
            throw new SyncAplicationException(
                    2006,
                    "SqlHelper [buildRecycleUnStructData] "
                            + ExceptionParser.getExceptionTag("SQLException"));
        } catch (Exception e) {
            throw new SyncAplicationException(
                    2006,
                    "SqlHelper [buildRecycleUnStructData] ");
        } finally {
            if(recycleUnstructCur != null) {
                recycleUnstructCur.close();
            }
        }

        return photoList;
    }

    /**
     * Adds one item when the row has a uid, the entry has a file name, and the snapshot's data14
     * is null. Unlike the file-name check, an empty-string data14 is not treated as missing here.
     */
    private static void buildRecycleUnStructDataMapForDownload(
            Map<String, List<ContactUnStructData>> jsonMap, String mimeType,
            List<UnstructData> photoList, String rawContactId, String unStructUid) {
        if (jsonMap.containsKey(mimeType)) {
            ContactUnStructData jsonData = jsonMap.get(mimeType).get(0);
            String fileName = jsonData.getData10();
            String rawPhotoHash = jsonData.getData14();
            if (TextUtils.isEmpty(unStructUid) || TextUtils.isEmpty(fileName)) {
                return;
            }
            if (rawPhotoHash == null) {
                UnstructData photoData = new UnstructData();
                photoData.setId(rawContactId);
                photoData.setName(fileName);
                photoData.setUnstruct_uuid(unStructUid);
                photoList.add(photoData);
                HwLog.w(TAG,
                        "[buildRecycleUnStructDataMapForDownload] Missed unStructData: "
                                + rawContactId + "/" + unStructUid + "/" + fileName);
            }
        }
    }

    /**
     * Two placeholders, in order: deleted, then delete_account.
     */
    private static String buildSelectionForDeletedRawContact() {
        StringBuilder selection = new StringBuilder(256);
        selection.append("deleted")
                .append("=?")
                .append(" AND ")
                .append("delete_account")
                .append("=?");
        return selection.toString();
    }

    /**
     * Two placeholders, in order: dirty, then delete_account.
     */
    private static String buildSelectionForRecycleRawContact() {
        StringBuilder sb = new StringBuilder(256);
        sb.append("dirty").append("=?")
                .append(" AND ")
                .append("delete_account").append("=?");
        return sb.toString();
    }

    /**
     * True when any raw contact exists in any account, or when the recycle provider has a row with
     * deleted 0 for this account type. Both queries always run, because they are assigned before
     * being combined. A failing query counts as having no data.
     */
    public static boolean hasRawContacts(Context context) {
        boolean hasData = queryLocalData(context,
                ContactsContract.RawContacts.CONTENT_URI,
                new String[] { ContactsContract.RawContacts._ID },
                null,
                null);
        boolean hasRecycleData = queryLocalData(context,
                RecycleSqlConstants.RecycleUri.CONTENT_URI,
                new String[] { "raw_contact_id" },
                buildSelectionForDeletedRawContact(),
                new String[] { "0", ContactAccountConfig.getContactAccountNameType() });
        hasData = hasData || hasRecycleData;

        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[hasRawContacts] hasData = " + hasData);
        }
        return hasData;
    }

    /**
     * try-with-resources closes the cursor. A null cursor, zero rows and any exception all give
     * false, so a failing provider reads as empty.
     */
    private static boolean queryLocalData(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs) {
        try {
            try (Cursor cursor = context.getContentResolver().query(uri, projection, selection,
                selectionArgs, null)) {
                if (cursor != null && cursor.getCount() != 0) {
                    return true;
                }
            }
        } catch (SQLException e) {
            HwLog.e(TAG, ExceptionParser.getExceptionTag("SQLException"));
        } catch (Exception e) {
            HwLog.e(TAG, "queryLocalData, exception occurred.");
        }
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[queryLocalData] don't have data. uri = " + uri);
        }
        return false;
    }

    /**
     * Checks raw contacts, then groups, then recycle rows. Because of ||, it stops at the first
     * source that reports dirty rows.
     */
    public static boolean hasDirtyRawContactsOrGroups(Context context) {
        boolean hasDirty = hasDirtyData(context, ContactsContract.RawContacts.CONTENT_URI);
        hasDirty = hasDirty || hasDirtyData(context, ContactsContract.Groups.CONTENT_URI);
        hasDirty = hasDirty || hasDirtyRecycleData(context, RecycleSqlConstants.RecycleUri.CONTENT_URI);

        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[hasDirtyRawContactsOrGroups] hasDirty = " + hasDirty);
        }
        return hasDirty;
    }

    /**
     * Looks for recycle rows with dirty 1 for this account type. Errors are logged and give false.
     */
    private static boolean hasDirtyRecycleData(Context context, Uri uri) {
        boolean hasDirty = false;
        String selection = buildSelectionForRecycleRawContact();
        String[] selectionArgs =
                new String[] { "1", ContactAccountConfig.getContactAccountNameType() };

        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(
                    uri, new String[] { "raw_contact_id" },
                    selection, selectionArgs, null);
            if (cur != null && cur.getCount() != 0) {
                hasDirty = true;
            }
        } catch (SQLException e) {
            HwLog.e(TAG, ExceptionParser.getExceptionTag("SQLException"));
        } catch (Exception e) {
            HwLog.e(TAG, "hasDirtyRecycleData, exception occurred.");
        } finally {
            if(cur != null) {
                cur.close();
            }
        }

        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[hasDirtyRecycleData] hasDirty = " + hasDirty);
        }
        return hasDirty;
    }

    /**
     * Uses the same dirty and account selection for both the raw contacts and groups URIs. A
     * SQLException is logged with its class name and treated as not dirty.
     */
    private static boolean hasDirtyData(Context context, Uri uri) {
        boolean hasDirty = false;
        String selection = buildSelectionForRawContact();
        String[] selectionArgs = new String[] {
                "1", ContactAccountConfig.getContactAccountName(),
                ContactAccountConfig.getContactAccountNameType() };

        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(
                    uri, new String[] { "_id" },
                    selection, selectionArgs, null);
            if (cur != null && cur.getCount() != 0) {
                hasDirty = true;
            }
        } catch (SQLException e) {
            HwLog.e(TAG, "May be unsupported uri." + e.getClass().getSimpleName());
        } catch (Exception e) {
            HwLog.e(TAG, "hasDirtyData, exception occurred.");
        } finally {
            if(cur != null) {
                cur.close();
            }
        }

        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[hasDirtyData] hasDirty = " + hasDirty);
        }
        return hasDirty;
    }

    /**
     * Returns the count of non-deleted raw contacts of the configured account type. It returns -1
     * when the cursor is null or the query fails, so callers can tell a failure from zero.
     */
    public static int getVisibleRawContactsSize(ContentResolver resolver) {
        final String[] projection = {"_id"};
        final String selection = "deleted=0 AND account_type=?";
        final String[] args = {
                ContactAccountConfig.getContactAccountNameType()};

        int size = -1;
        Cursor cursor = null;
        try {
            cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, args, null);
            if (cursor != null) {
                size = cursor.getCount();
            }
        } catch (SQLException e) {
            HwLog.e(TAG, "[getVisibleRawContactsSize] "
                    + ExceptionParser.getExceptionTag("SQLException"));
        } catch (Exception e) {
            HwLog.e(TAG, "getVisibleRawContactsSize, exception occurred.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (HwLog.IS_HWDBG) {
            HwLog.d(TAG, "[getVisibleRawContactsSize] query count = " + size);
        }
        return size;
    }

    /**
     * Reads sync2 of the first matching row, either from raw contacts (isContact, filtered by
     * account name and type) or from recycle rows (filtered by delete_account). It returns the
     * empty string when nothing matches or on error, and null when the row exists with a null
     * sync2. rawContactId is spliced into IN (...), so a comma-separated list is also accepted,
     * and only the first row's value is returned.
     */
    public static String getSyncByRawContactId(Context context, String rawContactId,
            boolean isContact) {
        String sync2 = "";
        String selection;
        String[] args = null;
        Uri uri;
        if (isContact) {
            selection = buildSelectionForContact(rawContactId);
            args = new String[] { ContactAccountConfig.getContactAccountName(),
                    ContactAccountConfig.getContactAccountNameType() };
            uri = ContactsContract.RawContacts.CONTENT_URI;
        } else {
            selection = buildSelectionForRecycle(rawContactId);
            args = new String[] { ContactAccountConfig.getContactAccountNameType() };
            uri = RecycleSqlConstants.RecycleUri.CONTENT_URI;
        }

        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(uri,
                    new String[] { "sync2" }, selection,
                    args, null);
            if (cur != null && cur.moveToFirst()) {
                sync2 = cur.getString(0);
            }
        } catch (SQLException e) {
            HwLog.e(TAG, "[getRecycleSyncByRawContactId] "
                    + ExceptionParser.getExceptionTag("SQLException"));
        } catch (Exception e) {
            HwLog.e(TAG, "getRecycleSyncByRawContactId, exception occurred.");
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return sync2;
    }

    /**
     * Builds "raw_contact_id IN (<ids>) AND delete_account=?" with the ids spliced as given.
     */
    private static String buildSelectionForRecycle(String rawContactId) {
        StringBuilder selection = new StringBuilder();
        selection.append("raw_contact_id");
        selection.append(" IN (");
        selection.append(rawContactId);
        selection.append(") AND ");
        selection.append("delete_account");
        selection.append("=?");
        return selection.toString();
    }

    /**
     * Builds "_id IN (<ids>) AND account_name=? AND account_type=?" with the ids spliced as given.
     */
    private static String buildSelectionForContact(String rawContactId) {
        StringBuilder selection = new StringBuilder();
        selection.append("_id");
        selection.append(" IN (");
        selection.append(rawContactId);
        selection.append(") AND ");
        selection.append("account_name");
        selection.append("=?");
        selection.append(" AND ");
        selection.append("account_type");
        selection.append("=?");
        return selection.toString();
    }

    /**
     * Fills a ConcurrentHashMap through ContactLocalBuilderEx.buildLocalContact, passing null and
     * 2 as given. The map's entries come entirely from that builder, and ConcurrentHashMap rejects
     * null keys and values.
     */
    public static Map<String,RawContactBean> getLocalProfileRawContacts(Context context) {
        ConcurrentHashMap<String, RawContactBean> rawContacts = new ConcurrentHashMap<>(16);

        ContactLocalBuilderEx.buildLocalContact(context, null, rawContacts, 2);

        return rawContacts;
    }
}
