/*
 * Builds the batch of content-provider operations that insert one synced contact into the device
 * contacts store. insertContactOperation appends a raw-contact insert and records its position in
 * the caller's list. It then hands that position to each field helper, so every data row it
 * appends can point back to the new raw contact. All the work goes into the caller's list; nothing
 * is run against the provider here.
 */
package com.huawei.contacts.sync.rawcontact;

import android.content.ContentProviderOperation;

import com.huawei.contacts.sync.utils.ContactAccountConfig;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.SqlConstants;
import com.huawei.contacts.sync.utils.SqlHelper;
import com.huawei.contacts.sync.utils.StringUtil;
import com.huawei.contacts.sync.utils.SyncHelper;

import java.util.ArrayList;

/**
 * Stateless holder of static builders; the only state is the operation list passed in by the
 * caller, which every method appends to in place.
 */
public class ContactInsertOperation {
    private static final String TAG = "ContactInsertOperation";

    /**
     * The caller must pass a non-null operation list, because its size is read before any check; a
     * null bean is logged and adds nothing. The list must later be applied as a single batch,
     * since the data rows refer to the raw-contact insert by its index in this list.
     */
    public static void insertContactOperation(ArrayList<ContentProviderOperation> operationList, RawContactBean bean) {
        if (bean == null) {
            HwLog.w(TAG, "[insertContactOperation] : bean is null");
            return;
        }
        // Index of the raw contact insert, used as back reference by the data rows
        int backRef = operationList.size();
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[insertContactOperation] " + bean.getGuid() + ", " + backRef);
        }
        // Worked example: if the list already holds 5 operations, backRef is 5, this raw-contact
        // insert lands at index 5, and every data row added below refers back to index 5. The sync
        // columns carry the bean's identifiers, and the account name and type tie the row to the
        // configured sync account.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(SqlConstants.CONTACT_RAW_URI)
                .withValue("sync1", bean.getUid())
                .withValue("sync2", bean.getGuid())
                .withValue("sync3", bean.getUnStructUid())
                .withValue("account_name", ContactAccountConfig.getContactAccountName())
                .withValue("account_type", ContactAccountConfig.getContactAccountNameType());

        // Optional string columns are written only when non-empty, so an empty or null value
        // leaves the column out of this insert.
        if (!StringUtil.isNullOrEmpty(bean.getTimesContacted())) {
            builder.withValue("times_contacted", bean.getTimesContacted());
        }
        if (!StringUtil.isNullOrEmpty(bean.getIsPrivate())) {
            builder.withValue("is_private", bean.getIsPrivate());
        }

        if (!StringUtil.isNullOrEmpty(bean.getStarred())) {
            builder.withValue("starred", bean.getStarred());
        }

        // Starred order is written only for beans at or above the current vCard version, and then
        // only when a value is present.
        if (bean.getVcardVersion() >= RawContactBean.CURRENT_VCARD_VERSION) {
            if (bean.getStarredOrder() != null) {
                builder.withValue("starred_order", bean.getStarredOrder());
            }
        }
        operationList.add(builder.build());

        addContactNameFields(operationList, bean, backRef);
        addContactPhoneFields(operationList, bean, backRef);
        addContactNickNameFields(operationList, bean, backRef);
        addContactEmailFields(operationList, bean, backRef);
        addContactAddressFields(operationList, bean, backRef);
        addContactOrganizationFields(operationList, bean, backRef);
        addContactNoteFields(operationList, bean, backRef);
        addContactWebSiteFields(operationList, bean, backRef);
        addContactImFields(operationList, bean, backRef);
        addContactEventFields(operationList, bean, backRef);
        addContactRelationFields(operationList, bean, backRef);
        addContactPhotoFields(operationList, bean, backRef);
    }

    /**
     * Takes backRef as a long; the int passed from insertContactOperation widens without loss.
     * Name values come from the bean through SqlHelper.
     */
    public static void addContactNameFields(ArrayList<ContentProviderOperation> operationList, RawContactBean bean, long backRef) {
        if (operationList == null || bean == null) {
            HwLog.w(TAG, "addContactNameFields invalid parameter");
            return;
        }
        SqlHelper.addStructuredNameOperation(operationList, SqlHelper.getStructuredNameTypes(),
                SqlHelper.getStructuredNameValues(bean), backRef, SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, false);
    }

    /**
     * Always adds the ordinary phone rows; voice-box phone rows are added only when the bean's
     * vCard version is at or above the current one.
     */
    public static void addContactPhoneFields(ArrayList<ContentProviderOperation> operationList, RawContactBean bean, int backRef) {
        if (operationList == null || bean == null) {
            HwLog.w(TAG, "addContactPhoneFields invalid parameter");
            return;
        }
        SqlHelper.addPhoneOperation(operationList, bean, backRef, SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, false);
        if (bean.getVcardVersion() >= RawContactBean.CURRENT_VCARD_VERSION) {
            SqlHelper.addPhoneOperationForVoiceBox(operationList, bean, backRef,
                    SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, false);
        }
    }

    public static void addContactNickNameFields(ArrayList<ContentProviderOperation> operationList, RawContactBean bean, int backRef) {
        if (operationList == null || bean == null) {
            HwLog.w(TAG, "addContactNickNameFields invalid parameter");
            return;
        }
        SqlHelper.addNickNameOperation(operationList, bean, backRef, SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, false);
    }

    public static void addContactEmailFields(ArrayList<ContentProviderOperation> operationList, RawContactBean bean, int backRef) {
        if (operationList == null || bean == null) {
            HwLog.w(TAG, "addContactEmailFields invalid parameter");
            return;
        }
        SqlHelper.addEmailOperation(operationList, bean, backRef, SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, false);
    }

    /**
     * Private and called only from insertContactOperation, after that method has already returned
     * early on a null bean.
     */
    private static void addContactAddressFields(ArrayList<ContentProviderOperation> operationList, RawContactBean bean, long backRef) {
        SqlHelper.addAddressOperation(operationList, bean, backRef, SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, false);
    }

    public static void addContactOrganizationFields(ArrayList<ContentProviderOperation> operationList, RawContactBean bean, int backRef) {
        if (operationList == null || bean == null) {
            HwLog.w(TAG, "addContactOrganizationFields invalid parameter");
            return;
        }
        SqlHelper.addOrganizationOperation(operationList, bean, backRef, SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, false);
    }

    public static void addContactNoteFields(ArrayList<ContentProviderOperation> operationList, RawContactBean bean, int backRef) {
        if (operationList == null || bean == null) {
            HwLog.w(TAG, "addContactNoteFields invalid parameter");
            return;
        }
        SqlHelper.addNoteOperation(operationList, bean, backRef, SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, false);
    }

    /**
     * Like the other private helpers below, it is reached only from insertContactOperation with a
     * non-null bean.
     */
    private static void addContactWebSiteFields(ArrayList<ContentProviderOperation> operationList, RawContactBean bean, int backRef) {
        SqlHelper.addWebSiteOperation(operationList, bean, backRef, SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, false);
    }

    private static void addContactImFields(ArrayList<ContentProviderOperation> operationList, RawContactBean bean, int backRef) {
        SqlHelper.addImOperation(operationList, bean, backRef, SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, false);
    }

    private static void addContactEventFields(ArrayList<ContentProviderOperation> operationList, RawContactBean bean, int backRef) {
        SqlHelper.addEventOperation(operationList, bean, backRef, SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, false);
    }

    private static void addContactRelationFields(ArrayList<ContentProviderOperation> operationList, RawContactBean bean, int backRef) {
        SqlHelper.addRelationOperation(operationList, bean, backRef, SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, false);
    }

    /**
     * Appends two photo operations, both referring back to backRef. The first uses the standard
     * photo MIME type with the bean's photo file name and bytes. The second uses a separate
     * card-image MIME type with only the card file name and null bytes.
     */
    public static void addContactPhotoFields(ArrayList<ContentProviderOperation> operationList, RawContactBean bean, int backRef) {
        if (operationList == null || bean == null) {
            HwLog.w(TAG, "addContactPhotoFields invalid parameter");
            return;
        }
        String photoFileName = bean.getPhotoFileName();
        byte[] photoTypedData = bean.getPhoto();
        SqlHelper.addPhotoOperation(operationList, backRef, photoFileName, photoTypedData,
                "vnd.android.cursor.item/photo", SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, false);
        SqlHelper.addPhotoOperation(operationList, backRef, bean.getCardFileName(), null,
                "vnd.android.cursor.item/vnd.com.huawei.camcard.photo", SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, false);
    }
}
