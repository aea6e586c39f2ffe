/*
 * Turns a downloaded RawContactBean into ContentProviderOperation entries that rewrite an existing
 * local raw contact. The entries are appended to a list the caller owns. The full path,
 * isNeedUpdateContactOperation, works in this order: it checks the id and adds the raw-contact row
 * update. It then compares the photos, and for beans below RawContactBean.CURRENT_VCARD_VERSION it
 * matches local phone rows against the bean's custom phone entries. Next it hands these results to
 * SqlHelper.prepareRawContactForUpdate, then appends the per-kind data, group and photo entries.
 * isNeedUpdateContactPartiallyOperation rewrites only the sync columns and replaces photos chosen
 * by bit flags, and updateContactSyncTagOperation rewrites only the sync columns. Every entry goes
 * into the caller's list in call order, so the order of the calls below sets the order in which
 * the caller's batch applies them.
 */
package com.huawei.contacts.sync.rawcontact;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;

import com.huawei.android.hicloud.sync.exception.SyncAplicationException;
import com.huawei.contacts.sync.utils.ContactAccountConfig;
import com.huawei.contacts.sync.utils.CustomPhoneBean;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.ParseHelper;
import com.huawei.contacts.sync.utils.SqlConstants;
import com.huawei.contacts.sync.utils.SqlHelper;
import com.huawei.contacts.sync.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance state; every method is static and works only on the arguments it is given.
 */
public class ContactUpdateOperation {
    private static final String TAG = "ContactUpdateOperation";

    /**
     * Appends the full update for one raw contact and returns whether the caller needs a follow-up
     * step. The result can be true only when the bean's vCard version is below
     * CURRENT_VCARD_VERSION and either the avatar comparison returned 0 or a local phone row
     * matched. Example: an older-version bean whose avatar comparison gives 0 returns true, while
     * a current-version bean always returns false. It returns false without appending anything
     * when the bean is null or its id does not parse.
     */
    public static boolean isNeedUpdateContactOperation(Context context, ArrayList<ContentProviderOperation> operations,
            RawContactBean bean) throws SyncAplicationException {
        if (bean == null) {
            HwLog.w(TAG, "[updateContactOperation] bean is null");
            return false;
        }
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[updateContactOperation] " + bean.getGuid() + ", " + bean.getVcardVersion());
        }
        String id = bean.getId();
        // ParseHelper.parseLong falls back to -1, so an id of "-1" is rejected exactly like text
        // that does not parse.
        long idLong = ParseHelper.parseLong(id, -1);
        if (-1 == idLong) {
            HwLog.w(TAG, "[updateContactOperation] INVALID_VALUE");
            return false;
        }
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "isNeedUpdateContactOperation, id: " + id + ", idLong: " + idLong);
        }
        // Appended first, so the raw-contact row update comes before every entry that
        // prepareRawContactForUpdate and the per-kind helpers add later.
        updateRawContactFields(operations, bean, id);
        int diffWithLocalPhoto = SqlHelper.compareDownloadPhotoAndLocalPhoto(
                context, id, bean.getPhoto(), Photo.CONTENT_ITEM_TYPE, false);
        // For beans below the current version the card photo result is fixed at -1. That is
        // neither 1 nor 3, so updateContactPhotoFields never saves a card photo for them.
        int diffWithCardPhoto = (bean.getVcardVersion() >= RawContactBean.CURRENT_VCARD_VERSION)
                ? SqlHelper.compareDownloadPhotoAndLocalPhotoByHash(context, id, bean.getCard(),
                        "vnd.android.cursor.item/vnd.com.huawei.camcard.photo", false) : -1;
        // Receives the data-row ids of the local phone rows matched in isNeedUpdateCaasNumber and
        // stays empty for current-version beans. The list is then passed to
        // prepareRawContactForUpdate.
        List<Long> ids = new ArrayList<Long>(10);
        boolean isNeedCallbackUpdateCaas = false;
        if (bean.getVcardVersion() < RawContactBean.CURRENT_VCARD_VERSION) {
            // Besides returning the flag, this fills ids and replaces the lists in the map
            // returned by bean.getCustomEntry with the numbers that found no local match.
            isNeedCallbackUpdateCaas = isNeedUpdateCaasNumber(context, id, bean, ids);
        }
        // Runs after the comparisons because it takes both photo results, the match flag and the
        // collected ids. It also runs before the data entries below, so its entries come earlier
        // in the batch.
        SqlHelper.prepareRawContactForUpdate(operations, id, diffWithLocalPhoto, diffWithCardPhoto,
                isNeedCallbackUpdateCaas, ids, false);
        updateBaseContactFields(operations, bean, id);
        // Uses context to read the group ids currently linked to this raw contact.
        updateContactGroupFields(context, operations, id);
        updateContactPhotoFields(operations, bean, id, diffWithLocalPhoto, diffWithCardPhoto);
        return ((0 == diffWithLocalPhoto) || isNeedCallbackUpdateCaas)
                && (bean.getVcardVersion() < RawContactBean.CURRENT_VCARD_VERSION);
    }

    /**
     * Builds a single update on the raw-contact row that sets the three sync columns and the
     * account name and type. starred_order is added only for current-version beans. is_private and
     * starred are set only when non-empty, so a null or empty value keeps what is stored.
     */
    private static void updateRawContactFields(ArrayList<ContentProviderOperation> operations, RawContactBean bean,
            String id) {
        ContentProviderOperation.Builder updateBuilder = ContentProviderOperation.newUpdate(SqlConstants.CONTACT_RAW_URI)
                .withSelection("_id=?", new String[] { id })
                .withValue("sync1", bean.getUid())
                .withValue("sync2", bean.getGuid())
                .withValue("sync3", bean.getUnStructUid())
                .withValue("account_name", ContactAccountConfig.getContactAccountName())
                .withValue("account_type", ContactAccountConfig.getContactAccountNameType());
        if (bean.getVcardVersion() >= RawContactBean.CURRENT_VCARD_VERSION) {
            updateBuilder.withValue("starred_order", bean.getStarredOrder());
            // This is a separate operation because its selection differs from the main update. It
            // only changes the row when the stored count is less than the incoming value. For
            // example, with a stored 2 and an incoming "3", the row becomes 3; with a stored 5, it
            // is left alone.
            if (!StringUtil.isNullOrEmpty(bean.getTimesContacted())) {
                operations.add(ContentProviderOperation.newUpdate(SqlConstants.CONTACT_RAW_URI)
                        .withSelection("_id=? AND times_contacted<?",
                                new String[] {id, bean.getTimesContacted()})
                        .withValue("times_contacted", bean.getTimesContacted())
                        .build());
            }
        }
        if (!StringUtil.isNullOrEmpty(bean.getIsPrivate())) {
            updateBuilder.withValue("is_private", bean.getIsPrivate());
        }
        if (!StringUtil.isNullOrEmpty(bean.getStarred())) {
            updateBuilder.withValue("starred", bean.getStarred());
        }

        // Added last, so a times_contacted entry made above comes before this main update in the
        // list.
        operations.add(updateBuilder.build());
    }

    /**
     * Appends the data entries in a fixed order, one call per kind. Each helper re-parses the id
     * and adds nothing if it is invalid.
     */
    private static void updateBaseContactFields(ArrayList<ContentProviderOperation> operations, RawContactBean bean,
            String id) {
        updateContactNameFields(operations, bean, id);
        updateContactNickNameFields(operations, bean, id);
        updateContactPhoneFields(operations, bean, id);
        updateContactEmailFields(operations, bean, id);
        updateContactAddressFields(operations, bean, id);
        updateContactOrganizationFields(operations, bean, id);
        updateContactNotesFields(operations, bean, id);
        updateContactWebSiteFields(operations, bean, id);
        updateContactImFields(operations, bean, id);
        updateContactEventFields(operations, bean, id);
        updateContactRelationFields(operations, bean, id);
    }

    /**
     * Reads the raw contact's phone rows whose data7 and data8 are both non-null and turns each
     * into a CustomPhoneBean of number, label and row id. It then matches them against the bean's
     * custom phone entries. Example: local rows ("123","work",7) and ("999","home",8) with
     * incoming {"work":["123"]} add 7 to ids and return true.
     */
    public static boolean isNeedUpdateCaasNumber(Context context, String rawContactId, RawContactBean bean,
                                                 List<Long> ids) {
        List<CustomPhoneBean> localPhones = new ArrayList<CustomPhoneBean>(10);
        final String[] projection = new String[] {
                Data._ID,
                Phone.NUMBER,
                Phone.LABEL
        };
        final String[] whereParamsArray = {
                rawContactId
        };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    Data.CONTENT_URI,
                    projection,
                    "raw_contact_id=? AND mimetype = 'vnd.android.cursor.item/phone_v2'"
                            + " AND data7 IS NOT NULL AND data8 IS NOT NULL",
                    whereParamsArray, null);
            // A null cursor or zero rows leaves localPhones empty, which makes the method return
            // false below.
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(Data._ID));
                    String currentNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                    String currentLabel = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
                    localPhones.add(new CustomPhoneBean(currentNumber, currentLabel, id));
                }
            }
        }  catch (SQLException e) {
            HwLog.e(TAG, "query caas number error.");
        } catch (Exception e) {
            HwLog.e(TAG, "isNeedUpdateCaasNumber, error occurred.");
        } finally {
            // Closed in finally, so the cursor is released on both the success path and the error
            // paths.
            if (cursor != null) {
                cursor.close();
            }
        }

        // Returning here leaves both the bean's map and ids untouched.
        if (localPhones.size() == 0) {
            return false;
        }

        return compareCaasListForUpdate(
                bean.getCustomEntry(Phone.CONTENT_ITEM_TYPE), localPhones, ids);
    }

    /**
     * Returns true when any map entry matched a local row, and each key is rewritten to point at
     * its own list of the entry's unmatched numbers. An empty map returns false and changes
     * nothing.
     */
    private static boolean compareCaasListForUpdate(Map<String, List<String>> map, List<CustomPhoneBean> localPhones, List<Long> ids) {
        boolean hasChanged = false;
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            List<String> unmatchedNumbers = new ArrayList<String>(10);
            // The |= operator keeps checking every entry after the first match. Each entry
            // therefore still gets its unmatched list and its matched ids collected.
            hasChanged |= compareMapEntry(map.get(entry.getKey()), unmatchedNumbers, entry, localPhones, ids);
            map.put(entry.getKey(), unmatchedNumbers);
        }
        return hasChanged;
    }

    /**
     * Copies the numbers into unmatchedNumbers, then collects the ids of local numbers that match a
     * number and the entry's label, removing the matches from both lists.
     *
     * @param localPhones old numbers
     * @return hasChanged
     */
    private static boolean compareMapEntry(List<String> numbers, List<String> unmatchedNumbers,
            Map.Entry<String, List<String>> entry, List<CustomPhoneBean> localPhones, List<Long> ids) {
        boolean hasChanged = false;
        // A single probe object is reused for every comparison. A match depends on
        // CustomPhoneBean.equals given the probe's phone and label; the probe's id is -1.
        CustomPhoneBean tempBean = new CustomPhoneBean("", "", -1);
        int size = numbers.size();
        for (int i = 0; i < size; i++) {
            unmatchedNumbers.add(numbers.get(i));
        }
        size = numbers.size();
        for (int i = 0; i < size; i++) {
            tempBean.setPhone(numbers.get(i));
            // Every number in an entry is probed with the entry's key as its label. Example: key
            // "work" with numbers ["123","456"] against local ("123","work",7) adds 7, empties
            // localPhones, leaves ["456"] unmatched and returns true.
            tempBean.setLabel(entry.getKey());
            int listSize = localPhones.size();
            // listSize is cached, but the loop breaks right after localPhones.remove(j), so the stale
            // size is never used. Each local row can be matched and its id collected at most once,
            // even if the incoming list repeats a number.
            for (int j = 0; j < listSize; j++) {
                if (localPhones.get(j).equals(tempBean)) {
                    ids.add(Long.valueOf(localPhones.get(j).getId()));
                    // localPhones is shared by all entries, so a row matched under one key cannot
                    // match again under a later key.
                    localPhones.remove(j);
                    // remove(Object) drops only the first equal string, so a number given twice
                    // still leaves one copy in unmatchedNumbers.
                    unmatchedNumbers.remove(numbers.get(i));
                    hasChanged = true;
                    break;
                }
            }
        }
        return hasChanged;
    }

    /**
     * Returns false on every path, so callers get no follow-up signal from it. It appends an
     * update of the three sync columns only, leaving the account columns alone. Each set bit in
     * updateType then replaces one photo kind. Example: 3 replaces both, 2 replaces only the card
     * photo, 0 changes the sync columns only.
     */
    public static boolean isNeedUpdateContactPartiallyOperation(
            ArrayList<ContentProviderOperation> operations, RawContactBean bean, int updateType) {
        if (bean == null) {
            HwLog.w(TAG, "[updateContactPartiallyOperation] bean is null");
            return false;
        }
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[updateContactPartiallyOperation] " + bean.getGuid()
                    + ", " + bean.getVcardVersion());
        }
        String id = bean.getId();
        long idLong = ParseHelper.parseLong(id, -1);
        if (-1 == idLong) {
            HwLog.w(TAG, "[updateContactPartiallyOperation] INVALID_VALUE");
            return false;
        }
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "isNeedUpdateContactPartiallyOperation, id:" + id + ", idLong:" + idLong);
        }
        ContentProviderOperation.Builder updateBuilder = ContentProviderOperation.newUpdate(SqlConstants.CONTACT_RAW_URI)
                .withSelection("_id=?", new String[] { id })
                .withValue("sync1", bean.getUid())
                .withValue("sync2", bean.getGuid())
                .withValue("sync3", bean.getUnStructUid());
        operations.add(updateBuilder.build());

        // bit 1: avatar photo
        if ((updateType & 1) == 1) {
            // The delete is appended before the new photo entry, so the batch removes the existing
            // rows of that mimetype before adding the replacement.
            operations.add(ContentProviderOperation.newDelete(SqlConstants.CONTACT_DATA_URI)
                    .withSelection("raw_contact_id=? and mimetype = ?",
                            new String[] {id, Photo.CONTENT_ITEM_TYPE})
                    .build());
            SqlHelper.addPhotoOperation(operations, idLong, bean.getPhotoFileName(),
                    bean.getPhoto(), Photo.CONTENT_ITEM_TYPE);
        }
        // bit 2: card photo
        if ((updateType & 2) == 2) {
            operations.add(ContentProviderOperation.newDelete(SqlConstants.CONTACT_DATA_URI)
                    .withSelection("raw_contact_id=? and mimetype = ?",
                            new String[] {id, "vnd.android.cursor.item/vnd.com.huawei.camcard.photo"})
                    .build());
            // The card photo is added with null bytes and only the file name, just as in
            // updateContactPhotoFields.
            SqlHelper.addPhotoOperation(operations, idLong, bean.getCardFileName(),
                    null, "vnd.android.cursor.item/vnd.com.huawei.camcard.photo");
        }
        return false;
    }

    /**
     * Saves a photo only when its comparison result is 1 or 3. Other values such as 0 or -1 add no
     * photo entry. Example: an avatar result of 3 with a card result of -1 adds only the avatar
     * entry.
     */
    public static void updateContactPhotoFields(ArrayList<ContentProviderOperation> operations, RawContactBean bean,
            String rawContactId, int diffWithLocalPhoto, int diffWithCardPhoto) {
        boolean needSaveAvatarPhoto = (diffWithLocalPhoto == 1)
                || (diffWithLocalPhoto == 3);
        boolean needSaveCardPhoto = (diffWithCardPhoto == 1)
                        || (diffWithCardPhoto == 3);
        // Called before the id check, so this runs even when rawContactId does not parse.
        SqlHelper.updateFileNameForUnChangedFile(operations, bean, rawContactId,
                diffWithLocalPhoto, diffWithCardPhoto, false);
        long idLong = ParseHelper.parseLong(rawContactId, -1);
        if (-1 == idLong) {
            HwLog.w(TAG, "[updateContactPhotoFields] INVALID_VALUE");
            return;
        }
        if (needSaveAvatarPhoto) {
            SqlHelper.addPhotoOperation(operations, idLong, bean.getPhotoFileName(),
                    bean.getPhoto(), Photo.CONTENT_ITEM_TYPE);
        }
        if (needSaveCardPhoto) {
            SqlHelper.addPhotoOperation(
                    operations,
                    idLong,
                    bean.getCardFileName(), null,
                    "vnd.android.cursor.item/vnd.com.huawei.camcard.photo");
        }
    }

    public static void updateContactNotesFields(ArrayList<ContentProviderOperation> operations, RawContactBean bean,
            String rawContactId) {
        if ((null == operations) || (null == bean)) {
            HwLog.w(TAG, "updateContactNotesFields invalid parameter");
            return;
        }

        long idLong = ParseHelper.parseLong(rawContactId, -1);
        if (-1 == idLong) {
            HwLog.w(TAG, "[updateContactNotesFields] INVALID_VALUE");
            return;
        }
        SqlHelper.addNoteOperation(operations, bean, idLong);
    }

    /**
     * Like the other per-kind helpers below, this does nothing when the list or bean is null or
     * the id does not parse. Here the name entry is built from the type and value arrays that
     * SqlHelper supplies.
     */
    public static void updateContactNameFields(ArrayList<ContentProviderOperation> operations,
            RawContactBean bean, String rawContactId) {
        if ((null == operations) || (null == bean)) {
            HwLog.w(TAG, "updateContactNameFields invalid parameter");
            return;
        }
        long idLong = ParseHelper.parseLong(rawContactId, -1);
        if (-1 == idLong) {
            HwLog.w(TAG, "[updateContactNameFields] INVALID_VALUE");
            return;
        }
        SqlHelper.addStructuredNameOperation(operations, SqlHelper.getStructuredNameTypes(),
                SqlHelper.getStructuredNameValues(bean), idLong, false);
    }

    public static void updateContactPhoneFields(ArrayList<ContentProviderOperation> operations,
            RawContactBean bean, String rawContactId) {
        if (operations == null || bean == null) {
            HwLog.w(TAG, "updateContactPhoneFields invalid parameter");
            return;
        }

        long idLong = ParseHelper.parseLong(rawContactId, -1);
        if (-1 == idLong) {
            HwLog.w(TAG, "[updateContactPhoneFields] INVALID_VALUE");
            return;
        }
        SqlHelper.addPhoneOperation(operations, bean, idLong);
        // The extra voice box phone entries are added only for current-version beans; older beans
        // get just the regular phone entries.
        if (bean.getVcardVersion() >= RawContactBean.CURRENT_VCARD_VERSION) {
            SqlHelper.addPhoneOperationForVoiceBox(operations, bean, idLong);
        }
    }

    public static void updateContactNickNameFields(ArrayList<ContentProviderOperation> operations,
            RawContactBean bean, String rawContactId) {
        if (operations == null || bean == null) {
            HwLog.w(TAG, "updateContactNickNameFields invalid parameter");
            return;
        }

        long idLong = ParseHelper.parseLong(rawContactId, -1);
        if (-1 == idLong) {
            HwLog.w(TAG, "[updateContactNickNameFields] INVALID_VALUE");
            return;
        }
        SqlHelper.addNickNameOperation(operations, bean, idLong);
    }

    public static void updateContactEmailFields(ArrayList<ContentProviderOperation> operations,
            RawContactBean bean, String rawContactId) {
        if (operations == null || bean == null) {
            HwLog.w(TAG, "updateContactEmailFields invalid parameter");
            return;
        }
        long idLong = ParseHelper.parseLong(rawContactId, -1);
        if (-1 == idLong) {
            HwLog.w(TAG, "[updateContactEmailFields] INVALID_VALUE");
            return;
        }
        SqlHelper.addEmailOperation(operations, bean, idLong);
    }

    public static void updateContactAddressFields(ArrayList<ContentProviderOperation> operations,
            RawContactBean bean, String rawContactId) {
        if (operations == null || bean == null) {
            HwLog.w(TAG, "updateContactAddressFields invalid parameter");
            return;
        }
        long idLong = ParseHelper.parseLong(rawContactId, -1);
        if (-1 == idLong) {
            HwLog.w(TAG, "[updateContactAddressFields] INVALID_VALUE");
            return;
        }
        SqlHelper.addAddressOperation(operations, bean, idLong);
    }

    public static void updateContactOrganizationFields(ArrayList<ContentProviderOperation> operations,
            RawContactBean bean, String rawContactId) {
        if (operations == null || bean == null) {
            HwLog.w(TAG, "updateContactOrganizationFields invalid parameter");
            return;
        }

        long idLong = ParseHelper.parseLong(rawContactId, -1);
        if (-1 == idLong) {
            HwLog.w(TAG, "[updateContactOrganizationFields] INVALID_VALUE");
            return;
        }
        SqlHelper.addOrganizationOperation(operations, bean, idLong);
    }

    public static void updateContactWebSiteFields(ArrayList<ContentProviderOperation> operations,
            RawContactBean bean, String rawContactId) {
        if (operations == null || bean == null) {
            HwLog.w(TAG, "updateContactWebSiteFields invalid parameter");
            return;
        }

        long idLong = ParseHelper.parseLong(rawContactId, -1);
        if (-1 == idLong) {
            HwLog.w(TAG, "[updateContactWebSiteFields] INVALID_VALUE");
            return;
        }
        SqlHelper.addWebSiteOperation(operations, bean, idLong);
    }

    public static void updateContactImFields(ArrayList<ContentProviderOperation> operations,
            RawContactBean bean, String rawContactId) {
        if (operations == null || bean == null) {
            HwLog.w(TAG, "updateContactImFields invalid parameter");
            return;
        }

        long idLong = ParseHelper.parseLong(rawContactId, -1);
        if (-1 == idLong) {
            HwLog.w(TAG, "[updateContactImFields] INVALID_VALUE");
            return;
        }
        SqlHelper.addImOperation(operations, bean, idLong);
    }

    public static void updateContactEventFields(ArrayList<ContentProviderOperation> operations,
            RawContactBean bean, String rawContactId) {
        if (operations == null || bean == null) {
            HwLog.w(TAG, "updateContactEventFields invalid parameter");
            return;
        }

        long idLong = ParseHelper.parseLong(rawContactId, -1);
        if (-1 == idLong) {
            HwLog.w(TAG, "[updateContactImFields] INVALID_VALUE");
            return;
        }
        SqlHelper.addEventOperation(operations, bean, idLong);
    }

    public static void updateContactRelationFields(ArrayList<ContentProviderOperation> operations,
            RawContactBean bean, String rawContactId) {
        if (operations == null || bean == null) {
            HwLog.w(TAG, "updateContactRelationFields invalid parameter");
            return;
        }

        long idLong = ParseHelper.parseLong(rawContactId, -1);
        if (-1 == idLong) {
            HwLog.w(TAG, "[updateContactRelationFields] INVALID_VALUE");
            return;
        }
        SqlHelper.addRelationOperation(operations, bean, idLong);
    }

    /**
     * Re-adds a group entry for each group the raw contact currently belongs to, read through
     * context. If no group ids are found nothing is appended. The id is parsed inside the loop, so
     * an invalid id logs a warning once per group and appends nothing.
     */
    public static void updateContactGroupFields(Context context,
            ArrayList<ContentProviderOperation> operations, String rawContactId) {
        final List<String> groupIds = new ArrayList<String>(10);
        SqlHelper.getGroupIdsByRawContactId(context, groupIds, rawContactId);
        if (!groupIds.isEmpty()) {
            for (final String groupId : groupIds) {
                long idLong = ParseHelper.parseLong(rawContactId, -1);
                if (-1 == idLong) {
                    HwLog.w(TAG, "[updateContactGroupFields] INVALID_VALUE");
                } else {
                    SqlHelper.addGroupOperation(operations, groupId, idLong);
                }
            }
        }
    }

    /**
     * Appends exactly one update that sets only the three sync columns for the bean's row. Unlike
     * updateRawContactFields, it does not touch the account columns. It returns without appending
     * when the bean is null or its id does not parse.
     */
    public static void updateContactSyncTagOperation(ArrayList<ContentProviderOperation> operations,
            RawContactBean bean) {
        if (bean == null) {
            HwLog.w(TAG, "[updateContactSyncTagOperation] bean is null");
            return;
        }
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[updateContactSyncTagOperation] " + bean.getGuid() + ", " + bean.getVcardVersion());
        }
        String id = bean.getId();
        long idLong = ParseHelper.parseLong(id, -1);
        if (-1 == idLong) {
            HwLog.w(TAG, "[updateContactPartiallyOperation] INVALID_VALUE");
            return;
        }
        ContentProviderOperation.Builder updateBuilder = ContentProviderOperation.newUpdate(SqlConstants.CONTACT_RAW_URI)
                .withSelection("_id=?", new String[] { id })
                .withValue("sync1", bean.getUid())
                .withValue("sync2", bean.getGuid())
                .withValue("sync3", bean.getUnStructUid());
        operations.add(updateBuilder.build());
    }
}
