/*
 * Builds the insert operations for one contact in the ordinary raw-contacts table, and rejects
 * beans with no phone data before anything is queued. The raw-contact row goes first, and its list
 * index is passed to ContactInsertOperation's name, phone and photo helpers. After that come
 * either HiCall rows or nickname, email, organization and note rows. It also provides
 * addAccountInfo, which the profile insert and the update path use to set a row's account columns.
 */
package com.huawei.contacts.sync.rawcontact;

import android.content.ContentProviderOperation;
import android.text.TextUtils;

import com.huawei.contacts.sync.utils.ContactAccountConfig;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.SqlConstants;
import com.huawei.contacts.sync.utils.SqlHelper;
import com.huawei.contacts.sync.utils.StringUtil;
import com.huawei.contacts.sync.utils.SyncHelper;

import java.util.ArrayList;

/**
 * increase contact of command of update contacts
 */
public class ContactExInsertOperation {

    /**
     * Log tag for every message this class writes.
     */
    private static final String TAG = "ContactExInsertOperation";

    /**
     * insertContactOperation
     *
     * @param operationList operation list
     * @param bean          user defined contacts bean include phone contacts and relations to cloud contacts.
     */
    public static void insertContactOperation(ArrayList<ContentProviderOperation> operationList,
        RawContactBean bean) {

        // Beans whose isEmptyPhone is true are dropped with a warning and leave the list
        // unchanged.
        if (bean == null || bean.isEmptyPhone()) {
            HwLog.w(TAG, "insertContactOperation bean or phone is null");
            return;
        }

        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(SqlConstants.CONTACT_RAW_URI)
            .withValue("sync1", bean.getUid()).withValue("sync2", bean.getGuid()).withValue(
            "sync3", bean.getUnStructUid());//contact UID

        addAccountInfo(bean, builder);

        if (!StringUtil.isNullOrEmpty(bean.getTimesContacted())) {
            builder.withValue("times_contacted", bean.getTimesContacted()); // call times
        }

        if (!StringUtil.isNullOrEmpty(bean.getStarred())) {
            builder.withValue("starred", bean.getStarred()); // starred status.
        }

        // set starred order sequence number
        if (bean.getVcardVersion() >= RawContactBean.CURRENT_VCARD_VERSION && bean.getStarredOrder() != null) {
            builder.withValue("starred_order", bean.getStarredOrder());
        }

        // Index of the raw-contact insert inside the batch, taken before the add. With 5 queued
        // operations it is 5, and every following data row refers to that position.
        int rawBackReference = operationList.size();
        operationList.add(builder.build());

        ContactInsertOperation.addContactNameFields(operationList, bean, rawBackReference);

        ContactInsertOperation.addContactPhoneFields(operationList, bean, rawBackReference);

        // Photo rows are queued before the account-type branch, so HiCall contacts get photo rows
        // on this path as well.
        ContactInsertOperation.addContactPhotoFields(operationList, bean, rawBackReference);

        boolean equalsHiCallAccountType = ContactAccountConfig.isHiCallAccountTypeEquals(bean.getAccountType());

        // The uid is masked by obscureUid before it is logged.
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "raw_contact uid:" + obscureUid(bean.getUid()) + ", account type: "
                + equalsHiCallAccountType + ", photo is null:" + (bean.getPhoto() == null));
        }

        if (equalsHiCallAccountType) {
            // isProfile is false because this path always inserts into CONTACT_RAW_URI.
            addHiCallFields(operationList, bean, rawBackReference, false);
        } else {
            ContactInsertOperation.addContactNickNameFields(operationList, bean, rawBackReference);
            ContactInsertOperation.addContactEmailFields(operationList, bean, rawBackReference);
            ContactInsertOperation.addContactOrganizationFields(operationList, bean, rawBackReference);
            ContactInsertOperation.addContactNoteFields(operationList, bean, rawBackReference);
        }
    }

    /**
     * Keeps the first five and last five characters around "***". For example, "abcdefghijkl" (12
     * characters) becomes "abcde***hijkl". Inputs under 10 characters give "INVALID_UID", and
     * exactly 10 characters show every character.
     */
    private static String obscureUid(String uid) {
        if (TextUtils.isEmpty(uid) || uid.length() < 10) {
            HwLog.w(TAG, "obscure uid failed for wrong input.");
            return "INVALID_UID";
        }
        return uid.substring(0, 5) + "***" + uid.substring(uid.length() - 5);
    }

    /**
     * add account info
     *
     * @param bean    user defined contacts bean include phone contacts and relations to cloud contacts
     * @param builder ContentProviderOperation builder
     */
    public static void addAccountInfo(RawContactBean bean, ContentProviderOperation.Builder builder) {
        // A null bean or builder sets no account columns.
        if (bean == null || builder == null) {
            HwLog.w(TAG, "insertContactOperation bean is null");
            return;
        }

        //set account info
        String accountType = bean.getAccountType();
        StringBuilder account = new StringBuilder(1024);
        // Only when both name and type are null are the account columns left unset. If just one is
        // null, the rules below still run.
        if (bean.getAccountName() == null && bean.getAccountType() == null) {
            return;
        }
        // For non-HiCall accounts the bean's own account name and type are ignored, and the
        // configured contact account name and type are written instead.
        if (!ContactAccountConfig.isHiCallAccountTypeEquals(accountType)) {
            account.append(ContactAccountConfig.getContactAccountName());
            accountType = ContactAccountConfig.getContactAccountNameType();
            builder.withValue("account_name", account.toString());
            builder.withValue("account_type", accountType);
        } else {
            // The written name always equals getHiCallAccountName(), because the bean's value is
            // used only when it already matches. The account type comes from the Meetime config,
            // not from the bean.
            account.append(ContactAccountConfig.getHiCallAccountName().equals(bean.getAccountName()) ? bean
                .getAccountName() : ContactAccountConfig.getHiCallAccountName());
            builder.withValue("account_name", account.toString());
            builder.withValue("account_type", ContactAccountConfig.getContactAccountTypeForMeetime());
        }
    }

    /**
     * Passes the raw-contact index in back-reference mode, since the raw contact is inserted in
     * the same batch.
     */
    private static void addHiCallFields(ArrayList<ContentProviderOperation> operationList, RawContactBean bean,
        int rawBackReference, boolean isProfile) {
        SqlHelper.addHiCallOperation(operationList, bean, rawBackReference,
            SyncHelper.SqlWithValue.WITH_VALUE_BACK_REFERENCE, isProfile);
    }
}
