/*
 * Builds, without running them, the batch operations that insert one raw contact and its data
 * rows, aimed at the profile raw-contact URI when isProfile is true and at the ordinary
 * raw-contact URI otherwise. The raw-contact insert is appended first, and its position in the
 * list is passed to every field helper, which hands it on to SqlHelper in back-reference mode.
 * HiCall accounts get only name, phone and HiCall rows, while other accounts also get nickname,
 * email, address, organization, note, website, IM, event, relation and photo rows. The caller owns
 * the list and must apply it as one batch so those indexes point at the raw contact insert.
 */
package com.huawei.contacts.sync.profile;

import android.content.ContentProviderOperation;

import com.huawei.contacts.sync.rawcontact.ContactExInsertOperation;
import com.huawei.contacts.sync.rawcontact.RawContactBean;
import com.huawei.contacts.sync.utils.ContactAccountConfig;
import com.huawei.contacts.sync.utils.SqlConstants;
import com.huawei.contacts.sync.utils.SqlHelper;
import com.huawei.contacts.sync.utils.StringUtil;
import com.huawei.contacts.sync.utils.SyncHelper;

import java.util.ArrayList;

/**
 * increase contact for profile of command of update contacts
 */
public class ProfileInsertOperation {
    /**
     * insertContactOperation
     *
     * @param operationList operation list
     * @param bean          user defined contacts bean include phone contacts and relations to cloud contacts.
     * @param isProfile     operation is for profile
     */

    public static void insertContactOperation(ArrayList<ContentProviderOperation> operationList, RawContactBean bean,
        boolean isProfile) {
        // A null bean leaves the list untouched, so no raw contact and no data rows are queued.
        if (bean == null) {
            return;
        }

        // isProfile changes only the target URI of the raw-contact row. The three sync columns are
        // always set, even when a getter returns null, while the optional columns below are set
        // only when present.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
            isProfile ? SqlConstants.PROFILE_RAW_CONTACT_URI : SqlConstants.CONTACT_RAW_URI).withValue(
            "sync1", bean.getUid()).withValue("sync2", bean.getGuid()).withValue(
            "sync3", bean.getUnStructUid());//contact UID

        // Fills account_name and account_type from the shared account rules. When the bean has
        // neither an account name nor a type, both columns stay unset and the provider's defaults
        // apply.
        ContactExInsertOperation.addAccountInfo(bean, builder);

        // Null or empty strings skip the column rather than writing an empty value; starred
        // follows the same rule.
        if (!StringUtil.isNullOrEmpty(bean.getTimesContacted())) {
            builder.withValue("times_contacted", bean.getTimesContacted()); // call times
        }

        if (!StringUtil.isNullOrEmpty(bean.getStarred())) {
            builder.withValue("starred", bean.getStarred()); // starred status.
        }

        // set starred order sequence number
        if (bean.getVcardVersion() >= RawContactBean.CURRENT_VCARD_VERSION && bean.getStarredOrder() != null) {
            // Beans below CURRENT_VCARD_VERSION never write starred_order, even if they carry one.
            builder.withValue("starred_order", bean.getStarredOrder());
        }

        // The size is read before the add, so it equals the index the raw-contact insert will
        // occupy. For example, if the list already holds 3 operations, the insert lands at index 3
        // and every data row queued below refers to 3.
        int rawBackReference = operationList.size();
        operationList.add(builder.build());

        // Name and phone rows are queued for every account type, ahead of the account-specific
        // rows.
        addContactNameFields(operationList, bean, rawBackReference, isProfile);

        addContactPhoneFields(operationList, bean, rawBackReference, isProfile);

        // The account type chosen here decides which data kinds are written; the same test also
        // drives addAccountInfo's choice of account columns.
        if (ContactAccountConfig.isHiCallAccountTypeEquals(bean.getAccountType())) {
            addHiCallFields(operationList, bean, rawBackReference, isProfile);
        } else {
            addContactNickNameFields(operationList, bean, rawBackReference, isProfile);
            addContactEmailFields(operationList, bean, rawBackReference, isProfile);
            addContactAddressFields(operationList, bean, rawBackReference, isProfile);
            addContactOrganizationFields(operationList, bean, rawBackReference, isProfile);
            addContactNoteFields(operationList, bean, rawBackReference, isProfile);
            addContactWebSiteFields(operationList, bean, rawBackReference, isProfile);
            addContactImFields(operationList, bean, rawBackReference, isProfile);
            addContactEventFields(operationList, bean, rawBackReference, isProfile);
            addContactRelationFields(operationList, bean, rawBackReference, isProfile);
            addContactPhotoFields(operationList, bean, rawBackReference, isProfile);
        }
    }

    /**
     * Reads the structured-name column types and their matching values from SqlHelper as two
     * parallel arrays. When StringUtil.isFieldEmpty reports the values empty, no name row is
     * queued. The index arrives as long, where most other helpers take int.
     */
    private static void addContactNameFields(ArrayList<ContentProviderOperation> operationList, RawContactBean bean,
        long rawBackReference, boolean isProfile) {
        if (operationList == null || bean == null) {
            return;
        }

        String[] structuredNameTypes = SqlHelper.getStructuredNameTypes();
        // structured name fields
        String[] structuredNameValues = SqlHelper.getStructuredNameValues(bean);
        if (StringUtil.isFieldEmpty(structuredNameValues)) {
            return;
        }
        SqlHelper.addStructuredNameOperation(operationList, structuredNameTypes, structuredNameValues, rawBackReference,
            SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, isProfile);
    }

    /**
     * Always queues the regular phone rows. Voicebox numbers are added as a second set only for
     * beans at or above CURRENT_VCARD_VERSION, so older beans get no voicebox rows even if they
     * hold such data.
     */
    private static void addContactPhoneFields(ArrayList<ContentProviderOperation> operationList, RawContactBean bean,
        int rawBackReference, boolean isProfile) {
        if (operationList == null || bean == null) {
            return;
        }
        //add phone contacts
        SqlHelper.addPhoneOperation(operationList, bean, rawBackReference,
            SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, isProfile);

        // voicebox numbers for newer vcard versions
        if (bean.getVcardVersion() >= RawContactBean.CURRENT_VCARD_VERSION) {
            SqlHelper.addPhoneOperationForVoiceBox(operationList, bean, rawBackReference,
                SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, isProfile);
        }
    }

    /**
     * Thin guard over SqlHelper; the email, address, organization and note helpers below have the
     * same shape and return early on a null list or bean.
     */
    private static void addContactNickNameFields(ArrayList<ContentProviderOperation> operationList, RawContactBean bean,
        int rawBackReference, boolean isProfile) {
        if (operationList == null || bean == null) {
            return;
        }

        SqlHelper.addNickNameOperation(operationList, bean, rawBackReference,
            SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, isProfile);
    }

    private static void addContactEmailFields(ArrayList<ContentProviderOperation> operationList, RawContactBean bean,
        int rawBackReference, boolean isProfile) {
        if (operationList == null || bean == null) {
            return;
        }
        SqlHelper.addEmailOperation(operationList, bean, rawBackReference,
            SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, isProfile);
    }

    private static void addContactAddressFields(ArrayList<ContentProviderOperation> operationList, RawContactBean bean,
        long rawBackReference, boolean isProfile) {
        if (operationList == null || bean == null) {
            return;
        }
        SqlHelper.addAddressOperation(operationList, bean, rawBackReference,
            SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, isProfile);
    }

    private static void addContactOrganizationFields(ArrayList<ContentProviderOperation> operationList,
        RawContactBean bean, int rawBackReference, boolean isProfile) {
        if (operationList == null || bean == null) {
            return;
        }
        SqlHelper.addOrganizationOperation(operationList, bean, rawBackReference,
            SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, isProfile);
    }

    private static void addContactNoteFields(ArrayList<ContentProviderOperation> operationList, RawContactBean bean,
        int rawBackReference, boolean isProfile) {
        if (operationList == null || bean == null) {
            return;
        }

        SqlHelper.addNoteOperation(operationList, bean, rawBackReference,
            SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, isProfile);
    }

    /**
     * Unlike the guarded helpers above, this one and the IM, event, relation and HiCall helpers
     * pass their arguments straight to SqlHelper.
     */
    private static void addContactWebSiteFields(ArrayList<ContentProviderOperation> operationList, RawContactBean bean,
        int rawBackReference, boolean isProfile) {
        SqlHelper.addWebSiteOperation(operationList, bean, rawBackReference,
            SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, isProfile);
    }

    private static void addContactImFields(ArrayList<ContentProviderOperation> operationList, RawContactBean bean,
        int rawBackReference, boolean isProfile) {
        // add data im operation
        SqlHelper.addImOperation(operationList, bean, rawBackReference,
            SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, isProfile);
    }

    private static void addContactEventFields(ArrayList<ContentProviderOperation> operationList, RawContactBean bean,
        int rawBackReference, boolean isProfile) {
        SqlHelper.addEventOperation(operationList, bean, rawBackReference,
            SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, isProfile);
    }

    private static void addContactRelationFields(ArrayList<ContentProviderOperation> operationList, RawContactBean bean,
        int rawBackReference, boolean isProfile) {
        SqlHelper.addRelationOperation(operationList, bean, rawBackReference,
            SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, isProfile);
    }

    /**
     * Queues two photo rows under different MIME types: the contact photo with its file name and
     * bytes, then a card photo with only a file name and null bytes. Both are tied to the same
     * raw-contact index.
     */
    private static void addContactPhotoFields(ArrayList<ContentProviderOperation> operationList, RawContactBean bean,
        int rawBackReference, boolean isProfile) {
        if (operationList == null || bean == null) {
            return;
        }

        String fileName = bean.getPhotoFileName();
        byte[] photo = bean.getPhoto();
        SqlHelper.addPhotoOperation(operationList, rawBackReference, fileName, photo,
            "vnd.android.cursor.item/photo", SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, isProfile);

        // card photo
        SqlHelper.addPhotoOperation(operationList, rawBackReference, bean.getCardFileName(), null,
            "vnd.android.cursor.item/vnd.com.huawei.camcard.photo", SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE,
            isProfile);
    }

    /**
     * Used only for HiCall accounts, in place of the whole set of ordinary data kinds.
     */
    private static void addHiCallFields(ArrayList<ContentProviderOperation> operationList, RawContactBean bean,
        int rawBackReference, boolean isProfile) {
        SqlHelper.addHiCallOperation(operationList, bean, rawBackReference,
            SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, isProfile);
    }
}
