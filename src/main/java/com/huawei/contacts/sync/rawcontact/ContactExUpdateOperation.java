/*
 * Queues update operations for a raw contact that already exists, found by looking up the bean's
 * uid in rawContactIdMap. The raw-contact row is updated first. Then the downloaded photos are
 * compared with local ones, and for older vCard versions the CaaS numbers are checked; these
 * results go to SqlHelper.prepareRawContactForUpdate. Data, group and photo updates follow. Unlike
 * the insert paths, the operations address the row by its stored _id rather than by a batch index.
 * The return value reports whether a raw photo update is needed.
 */
package com.huawei.contacts.sync.rawcontact;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.text.TextUtils;

import com.huawei.android.hicloud.sync.exception.SyncAplicationException;
import com.huawei.contacts.sync.utils.ContactAccountConfig;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.ParseHelper;
import com.huawei.contacts.sync.utils.SqlConstants;
import com.huawei.contacts.sync.utils.SqlHelper;
import com.huawei.contacts.sync.utils.StringUtil;
import com.huawei.contacts.sync.utils.SyncHelper;

import java.util.ArrayList;
import java.util.Map;

/**
 * update increase contact of command of update contacts
 */
public class ContactExUpdateOperation {

    private static final String TAG = "ContactExUpdateOperation";

    /**
     * add or update data fields
     *
     * @param context       application context
     * @param operationList operation list
     * @param bean          user defined contacts bean include phone contacts and relations to cloud contacts
     * @param rawContactIdMap raw contact ids by uid
     * @return boolean
     * @throws SyncAplicationException sql exception
     */
    public static boolean isNeedUpdateContactOperation(Context context,
        ArrayList<ContentProviderOperation> operationList, RawContactBean bean, Map<String, String> rawContactIdMap)
        throws SyncAplicationException {
        // Stays false on every early return and for beans at or above CURRENT_VCARD_VERSION.
        boolean isNeedUpdateRawPhoto = false;

        if (bean == null) {
            HwLog.w(TAG, "updateContactOperation bean is null");
            return false;
        }

        String uid = bean.getUid();
        if (TextUtils.isEmpty(uid)) {
            HwLog.w(TAG, "isNeedUpdateContactOperation# wrong uid.");
            return false;
        }

        // An id that ParseHelper.parseLong turns into its -1 fallback ends the call with no
        // operations queued.
        String id = rawContactIdMap.get(uid);
        if (ParseHelper.parseLong(id, -1L) == -1L) {
            HwLog.w(TAG, "isNeedUpdateContactOperation# wrong id: " + id + ", uid: " + uid);
            return false;
        }
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "isNeedUpdateContactOperation# id: " + id + ", uid: " + uid);
        }

        // update raw contacts
        updateRawContactFields(operationList, bean, id);

        //local contact exists
        int diffWithLocalPhoto = SqlHelper.compareDownloadPhotoAndLocalPhoto(context, id, bean.getPhoto(),
            "vnd.android.cursor.item/photo", false);
        // Stays -1 for beans below CURRENT_VCARD_VERSION, whose card photo is not compared.
        int diffWithCardPhoto = -1;

        // Newer beans compare the card photo by hash, using bean.getCard().
        if (bean.getVcardVersion() >= RawContactBean.CURRENT_VCARD_VERSION) {
            diffWithCardPhoto = SqlHelper.compareDownloadPhotoAndLocalPhotoByHash(context, id, bean.getCard(),
                "vnd.android.cursor.item/vnd.com.huawei.camcard.photo", false);
        }

        // Collects the data-row ids that ContactUpdateOperation.isNeedUpdateCaasNumber selects.
        // For newer beans it stays empty and updateCaasNumber stays false.
        ArrayList<Long> caasNumId = new ArrayList<Long>(10);
        boolean updateCaasNumber = false;
        if (bean.getVcardVersion() < RawContactBean.CURRENT_VCARD_VERSION) {
            updateCaasNumber = ContactUpdateOperation.isNeedUpdateCaasNumber(context, id, bean, caasNumId);
        }

        // Comes after the raw-contact update and before the data-field updates, so its operations
        // sit between them in the batch. The photo diffs computed above are also reused by
        // updateContactPhotoFields.
        SqlHelper.prepareRawContactForUpdate(operationList, id, diffWithLocalPhoto, diffWithCardPhoto, updateCaasNumber,
            caasNumId, false);

        // update data fields
        updateBaseContactFields(operationList, bean, id);

        ContactUpdateOperation.updateContactGroupFields(context, operationList, id);

        ContactUpdateOperation.updateContactPhotoFields(operationList, bean, id, diffWithLocalPhoto, diffWithCardPhoto);

        // only older vcard versions report a needed raw photo update
        if ((diffWithLocalPhoto == 0 || updateCaasNumber)
            && bean.getVcardVersion() < RawContactBean.CURRENT_VCARD_VERSION) {
            // For example, an older bean whose local photo comparison returns 0 yields true. An
            // older bean with a nonzero result and no CaaS update yields false.
            isNeedUpdateRawPhoto = true;
        }

        return isNeedUpdateRawPhoto;
    }

    /**
     * Matches the row by _id and rewrites guid, unstructured uid and account columns. sync1 is not
     * rewritten, because the uid is what located this row.
     */
    private static void updateRawContactFields(ArrayList<ContentProviderOperation> operationList, RawContactBean bean,
        String id) {
        // The raw contact is matched by the _id that DataHelper mapped from the uid.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(SqlConstants.CONTACT_RAW_URI)
            .withSelection("_id=?", new String[] {id}).withValue(
            "sync2", bean.getGuid()).withValue("sync3", bean.getUnStructUid());

        ContactExInsertOperation.addAccountInfo(bean, builder);

        if (bean.getVcardVersion() >= RawContactBean.CURRENT_VCARD_VERSION) {
            // For newer beans starred_order is written even when it is null, whereas the insert
            // paths skip a null order.
            builder.withValue("starred_order", bean.getStarredOrder());

            // times contacted only grows, so update it only when the new value is larger
            if (!StringUtil.isNullOrEmpty(bean.getTimesContacted())) {
                // This separate update is queued ahead of builder. It matches only rows whose stored
                // times_contacted is less than the incoming value.
                operationList.add(ContentProviderOperation.newUpdate(SqlConstants.CONTACT_RAW_URI)
                    .withSelection("_id=? AND times_contacted<?", new String[] {id, bean.getTimesContacted()})
                    .withValue("times_contacted", bean.getTimesContacted()).build());
            }
        }

        // is_private is set only on this update path; the insert builders shown never write it.
        if (!StringUtil.isNullOrEmpty(bean.getIsPrivate())) {
            builder.withValue("is_private", bean.getIsPrivate());
        }

        if (!StringUtil.isNullOrEmpty(bean.getStarred())) {
            builder.withValue("starred", bean.getStarred());
        }

        // Added after the conditional times_contacted update, so that guarded update runs first in
        // the batch.
        operationList.add(builder.build());

    }

    private static void updateBaseContactFields(ArrayList<ContentProviderOperation> operationList, RawContactBean bean,
        String id) {
        // Name and phone updates run for every account type. The account type then picks HiCall
        // rows or the full set of ordinary data kinds, which here includes address, website, IM,
        // event and relation.
        ContactUpdateOperation.updateContactNameFields(operationList, bean, id);
        ContactUpdateOperation.updateContactPhoneFields(operationList, bean, id);

        boolean equalsHiCallAccountType = ContactAccountConfig.isHiCallAccountTypeEquals(bean.getAccountType());

        if (equalsHiCallAccountType) {
            updateHiCallDeviceFields(operationList, bean, id);
        } else {
            ContactUpdateOperation.updateContactNickNameFields(operationList, bean, id);
            ContactUpdateOperation.updateContactEmailFields(operationList, bean, id);
            ContactUpdateOperation.updateContactAddressFields(operationList, bean, id);
            ContactUpdateOperation.updateContactOrganizationFields(operationList, bean, id);
            ContactUpdateOperation.updateContactNotesFields(operationList, bean, id);
            ContactUpdateOperation.updateContactWebSiteFields(operationList, bean, id);
            ContactUpdateOperation.updateContactImFields(operationList, bean, id);
            ContactUpdateOperation.updateContactEventFields(operationList, bean, id);
            ContactUpdateOperation.updateContactRelationFields(operationList, bean, id);
        }
    }

    private static void updateHiCallDeviceFields(ArrayList<ContentProviderOperation> operationList,
        RawContactBean bean, String id) {
        // The id is parsed again because SqlHelper needs a long. It was already checked against -1
        // in isNeedUpdateContactOperation.
        long idLong = ParseHelper.parseLong(id, -1L);
        if (idLong == -1L) {
            HwLog.w(TAG, "updateContactImFields invalid id");
            return;
        }
        // WITH_VALUE passes the real raw-contact id, not a batch index, since the row already
        // exists.
        SqlHelper.addHiCallOperation(operationList, bean, idLong, SyncHelper.SqlWithValue.WITH_VALUE, false);
    }

}
