/*
 * Reads the raw contacts of the configured sync account from the Android contacts provider and
 * turns them into RawContactBean objects for sync. buildLocalContact runs two queries in a fixed
 * order. The first, over raw contacts, creates or refreshes one bean per raw contact id in the
 * caller's map. The second, over data rows sorted by raw contact id, sends each row by mimetype to
 * a setter that copies that field kind into the matching bean. The map carries state between
 * calls: beans already marked full are skipped by both passes, and a name-only pass marks beans so
 * that a later full pass keeps their name.
 */
package com.huawei.contacts.sync.rawcontact;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.huawei.android.hicloud.sync.exception.SyncAplicationException;
import com.huawei.contacts.sync.utils.ContactAccountConfig;
import com.huawei.contacts.sync.utils.ExceptionParser;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.IoUtil;
import com.huawei.contacts.sync.utils.StringUtil;
import com.huawei.contacts.sync.utils.SyncHelper;
import com.huawei.contacts.sync.utils.SyncHelper.FillStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Process of building local contact( RawContactBean).
 * @see ContactLocalBuilder#buildLocalContact(Context, String[], Map, FillStatus)
 */
public class ContactLocalBuilder {

    /**
     * Used both as the log tag and as the prefix of every SyncAplicationException message thrown
     * here.
     */
    private static final String TAG = "ContactLocalBuilder";

    /**
     * buildLocalContact with ids, result use the return
     * @param ids :input. local ids for sync, if null or empty sync all contact
     * @param beans :fill by local raw contacts
     * @param fillStatus :use to mark the data need be selected
     * @return return local raw contact ( list)
     */
    public static List<RawContactBean> buildLocalContact(Context context, String[] ids,
            Map<String, RawContactBean> beans, FillStatus fillStatus)
            throws SyncAplicationException {
        // sync all if ids is null or empty
        boolean syncAll = ids == null || ids.length == 0;
        // The joined id string is placed verbatim inside the IN clauses of both queries, so the
        // ids must already be plain numeric text. When syncAll is true it stays null and neither
        // selection builder reads it.
        String idsString = syncAll ? null : StringUtil.arrayToStringForId(ids, ",");

        // Logging is gated on this flag, so the id string is only concatenated when flow logging
        // is on.
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[buildLocalContact] " + idsString);
        }

        // The raw contact pass must run first. The data pass only fills beans already present in
        // the map and skips data rows whose raw contact has no bean. Swapping these calls would
        // leave every new contact without fields.
        buildWithRawContact(context, syncAll, idsString, beans);
        buildWithData(context, syncAll, idsString, beans, fillStatus);

        // The result is built from the same map the two passes filled, so beans the caller put in
        // before this call can appear in it too.
        return sortWithRawContactIds(syncAll, ids, beans);
    }

    private static void buildWithRawContact(Context context, boolean isBuildAll, String ids,
            Map<String, RawContactBean> beans) throws SyncAplicationException {
        // Both this selection and the data selection end with two '?' placeholders, for account
        // name and then account type. The array below supplies them in that same order.
        String selection = buildSelectionForRawContact(ids, isBuildAll);
        String[] selectionArgs = new String[]{ ContactAccountConfig.getContactAccountName(),
                ContactAccountConfig.getContactAccountNameType() };
        // try-with-resources closes the cursor on every exit, including the exceptions thrown from
        // inside the loop. Rows come back ordered by _ID.
        try (Cursor rawContactCur = context.getContentResolver().query(
                RawContacts.CONTENT_URI, ContactSqlConstants.sNormalRawContactProjection, selection,
                selectionArgs, RawContacts._ID)) {
            // A null cursor from the resolver is treated as a hard failure rather than as an empty
            // result. An empty but non-null cursor simply adds no beans.
            if (rawContactCur == null) {
                HwLog.e(TAG, "[buildWithRawContact] rawContactCur, cursor return null");
                throw new SyncAplicationException(20060,
                        TAG + " contact buildWithRawContact, cursor return null");
            } else if (rawContactCur.moveToFirst()) {
                do {
                    // Column 0 is the raw contact id as text. It is the map key, and the data pass
                    // and sortWithRawContactIds look beans up with strings in the same form, so
                    // "12" and "012" would be different contacts.
                    String id = rawContactCur.getString(0);
                    String dirty = rawContactCur.getString(5);
                    if (HwLog.IS_HWFLOW) {
                        HwLog.i(TAG, "[buildWithRawContact] id = " + id + "; dirty = " + dirty);
                    }
                    RawContactBean contactBean;
                    if (beans.get(id) != null) {
                        contactBean = beans.get(id);
                        // A bean already marked full by an earlier data pass is left untouched.
                        // Inside a do-while, continue jumps to the moveToNext condition, so the
                        // loop still advances to the next row.
                        if (contactBean.isFillFullData()) {
                            continue;
                        }
                        // A bean that exists but is not yet full is refreshed from this row rather
                        // than replaced, so fields set by earlier passes survive.
                        HwLog.w(TAG, "[buildWithRawContact] repeated once : " + id);
                    } else {
                        contactBean = new RawContactBean();
                        contactBean.setId(id);
                        contactBean.setBeanState(2);
                        beans.put(id, contactBean);
                    }
                    // New and refreshed beans alike get their scalar fields from columns 1 to 9.
                    // This is the only place this pass writes bean fields.
                    setContactFieldsWithRawContactCursor(rawContactCur, contactBean);
                } while (rawContactCur.moveToNext());
            }
        } catch (SQLException e) {
            // SQLException, SecurityException and IllegalStateException all map to one shared code
            // through the helper. Any other exception maps to a different code below.
            handleBuildWithRawContactException("SQLException");
        } catch (SecurityException e) {
            handleBuildWithRawContactException("SecurityException");
        } catch (IllegalStateException e) {
            handleBuildWithRawContactException("IllegalStateException");
        } catch (SyncAplicationException e) {
            throw e;
        } catch (Exception e) {
            throw new SyncAplicationException(20061, TAG + " [buildWithRawContact]");
        }
    }

    /**
     * Always throws; it never returns normally. The message passed in is the exception class name,
     * turned into a tag by ExceptionParser for both the log and the exception text.
     */
    private static void handleBuildWithRawContactException(String message) throws SyncAplicationException {
        HwLog.e(TAG, "[buildWithRawContact] " + ExceptionParser.getExceptionTag(message));
        throw new SyncAplicationException(20062,
                TAG + " [buildWithRawContact]" + ExceptionParser.getExceptionTag(message));
    }

    /**
     * Example with ids "3,7" and isBuildAll false: "_id IN (3,7) AND deleted=0 AND account_name=?
     * AND account_type=?". With isBuildAll true, the IN clause is left out and ids is never read,
     * so a null ids is fine.
     */
    private static String buildSelectionForRawContact(String ids, boolean isBuildAll) {
        StringBuilder selection = new StringBuilder(1024);
        if (!isBuildAll) {
            selection.append(RawContacts._ID).append(" IN (").append(ids).append(") AND ");
        }
        selection.append(RawContacts.DELETED).append("=0 AND ");
        selection.append(RawContacts.ACCOUNT_NAME).append("=?")
                .append(" AND ").append(RawContacts.ACCOUNT_TYPE).append("=?");

        return selection.toString();
    }

    /**
     * Adds data rows to the beans the raw contact pass left in the map. The query is sorted by raw
     * contact id so that all rows of one contact arrive together. The grouping through previousId
     * below depends on that order.
     */
    private static void buildWithData(Context context, boolean isBuildAll, String ids,
            Map<String, RawContactBean> beans, FillStatus fillStatus) throws SyncAplicationException {
        // This selection has no deleted filter. Rows of raw contacts excluded by the first pass
        // are still returned here, but they find no bean and are skipped.
        String selection = buildSelectionForData(ids, isBuildAll, fillStatus);
        String[] selectionArgs = new String[]{ ContactAccountConfig.getContactAccountName(),
                ContactAccountConfig.getContactAccountNameType() };
        try (Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
                ContactSqlConstants.sDataProjection, selection, selectionArgs, Data.RAW_CONTACT_ID)) {
            // Unlike the raw contact pass, this logs nothing before throwing. The code identifies
            // the data pass.
            if (cursor == null) {
                throw new SyncAplicationException(20063,
                        TAG + " contact buildWithData, cursor return null");
            } else if (cursor.moveToFirst()) {
                // The empty start value makes the first row always count as a new contact.
                String previousId = "";
                RawContactBean contactBean = null;
                do {
                    String id = cursor.getString(0);
                    // rows of the same raw contact reuse the bean found for its first row
                    boolean sameContact = previousId.contentEquals(id);
                    if (!sameContact) {
                        contactBean = beans.get(id);
                    }
                    // isFillFullData changes the bean, so it runs once, on the first row of each
                    // contact; later rows of that contact take the sameContact branch. When it
                    // reports the contact already full, previousId is not updated, so every row of
                    // that contact runs the check again and is skipped.
                    if (sameContact || !isFillFullData(contactBean, fillStatus, id)) {
                        // A row whose raw contact has no bean still sets previousId, so the
                        // remaining rows of that contact are skipped here too.
                        if (contactBean != null) {
                            String mimetype = cursor.getString(2);
                            // In a name-only pass the query already returns only structured name
                            // rows. The extra mimetype check in setContactNameWithDataCursor only
                            // guards against anything else.
                            if (FillStatus.NAME.equals(fillStatus)) {
                                setContactNameWithDataCursor(mimetype, cursor, contactBean);
                            } else {
                                setContactFieldsWithDataCursor(mimetype, cursor, contactBean);
                            }
                        }
                        previousId = id;
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            // Same pattern as the raw contact pass: these three exception types share one code
            // through the helper, the null-cursor exception is rethrown unchanged, and anything
            // else gets the generic code.
            handleBuildWithDataException("SQLException");
        } catch (SecurityException e) {
            handleBuildWithDataException("SecurityException");
        } catch (IllegalStateException e) {
            handleBuildWithDataException("IllegalStateException");
        } catch (SyncAplicationException e) {
            throw e;
        } catch (Exception e) {
            throw new SyncAplicationException(20064, TAG + " [buildWithData]");
        }
    }

    /**
     * Always throws, using the data-pass code and message prefix, so a log shows which of the two
     * queries failed.
     */
    private static void handleBuildWithDataException(String message) throws SyncAplicationException {
        HwLog.e(TAG, "[buildWithData] " + ExceptionParser.getExceptionTag(message));
        throw new SyncAplicationException(20065,
                TAG + " [buildWithData]" + ExceptionParser.getExceptionTag(message));
    }

    /**
     * Answers whether the rows of a contact should be skipped, and has side effects the caller
     * relies on. A missing bean returns false, so the caller's null check handles it. In a
     * name-only pass it tags the bean with NAME and never skips. Otherwise the first call on a
     * bean marks it full and returns false, and every later call, in this pass or in a later
     * buildLocalContact, returns true.
     */
    private static boolean isFillFullData(RawContactBean contactBean, FillStatus fillStatus,
            String id) {
        if (contactBean == null) {
            HwLog.w(TAG, "[buildWithData] error raw id:" + id);
            return false;
        } else {
            if (FillStatus.NAME.equals(fillStatus)) {
                // Tagging the bean with NAME makes setContactFieldsWithDataCursor skip structured
                // name rows for it in any later full pass. The name read here is therefore kept.
                contactBean.setFillStatus(fillStatus);
                return false;
            } else {
                if (contactBean.isFillFullData()) {
                    return true;
                } else {
                    // The bean is marked full before any of its rows are read. If the query then
                    // fails halfway, the bean stays marked full with partial data.
                    contactBean.setFillFullData(true);
                    return false;
                }
            }
        }
    }

    /**
     * Example in a name-only pass with ids "3,7": "raw_contact_id IN(3,7) AND
     * mimetype='vnd.android.cursor.item/name' AND account_name=? AND account_type=?". The account
     * columns belong to the raw contact and are filtered through the data URI.
     */
    private static String buildSelectionForData(String ids, boolean buildAll, FillStatus fillStatus) {
        StringBuilder selection = new StringBuilder(1024);
        if (!buildAll) {
            selection.append(Data.RAW_CONTACT_ID).append(" IN(").append(ids).append(") AND ");
        }

        if (FillStatus.NAME.equals(fillStatus)) {
            selection.append(Data.MIMETYPE).append("='").append(StructuredName.CONTENT_ITEM_TYPE)
                    .append("' AND ");
        }

        selection.append(RawContacts.ACCOUNT_NAME).append("=?");
        selection.append(" AND ").append(RawContacts.ACCOUNT_TYPE).append("=?");

        return selection.toString();
    }

    private static void setContactNameWithDataCursor(String mimetype, Cursor cursor,
            RawContactBean contactBean) {
        // Rows of other mimetypes are ignored, so a name-only pass never touches phones, emails or
        // other kinds.
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
            ContactLocalBuilder.setStructuredName(cursor, contactBean);
        }
    }

    /**
     * Sets structured name data.
     */
    public static void setStructuredName(Cursor cursor, RawContactBean contactBean) {
        // Each name part is read from a fixed column and stored under its StructuredName key. In
        // each case the column index is the DATA number plus two, so DATA3 comes from column 5 and
        // DATA9 from column 11. A null part is stored as "", so a cleared field overwrites an
        // older value instead of being left out.
        if (cursor != null && contactBean != null) {
            String familyName = cursor.getString(5);
            contactBean.setStructuredNameByType(StructuredName.DATA3, familyName == null ? ""
                    : familyName);

            String givenName = cursor.getString(4);
            contactBean.setStructuredNameByType(StructuredName.DATA2, givenName == null ? ""
                    : givenName);

            String middleName = cursor.getString(7);
            contactBean.setStructuredNameByType(StructuredName.DATA5, middleName == null ? ""
                    : middleName);

            String prefix = cursor.getString(6);
            contactBean.setStructuredNameByType(StructuredName.DATA4, prefix == null ? ""
                    : prefix);

            String suffix = cursor.getString(8);
            contactBean.setStructuredNameByType(StructuredName.DATA6, suffix == null ? "" : suffix);

            String phoneticFamily = cursor.getString(11);
            contactBean.setStructuredNameByType(StructuredName.DATA9, phoneticFamily == null ? ""
                    : phoneticFamily);

            String phoneticGiven = cursor.getString(9);
            contactBean.setStructuredNameByType(StructuredName.DATA7, phoneticGiven == null ? ""
                    : phoneticGiven);

            String phoneticMiddle = cursor.getString(10);
            contactBean.setStructuredNameByType(StructuredName.DATA8, phoneticMiddle == null ? ""
                    : phoneticMiddle);
        }
    }

    private static void setContactFieldsWithDataCursor(String mimetype, Cursor dataCursor,
            RawContactBean contactBean) {
        // Picks the setter for the row's mimetype. Structured name rows are skipped for beans
        // tagged NAME, so a name filled in a name-only pass is kept. Mimetypes not listed,
        // including any other vendor kinds, are only logged at debug level and dropped.
        if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
            ContactLocalBuilder.setPhoneFields(dataCursor, contactBean);
        } else if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)
                && !FillStatus.NAME.equals(contactBean.getFillStatus())) {
            ContactLocalBuilder.setStructuredName(dataCursor, contactBean);
        } else if (Nickname.CONTENT_ITEM_TYPE.equals(mimetype)) {
            ContactLocalBuilder.setNickname(dataCursor, contactBean);
        } else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
            ContactLocalBuilder.setEmailFields(dataCursor, contactBean);
        } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {
            setAddressFields(dataCursor, contactBean);
        } else if (Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
            setOrganizationFields(dataCursor, contactBean);
        } else if (Note.CONTENT_ITEM_TYPE.equals(mimetype)) {
            setNotesFields(dataCursor, contactBean);
        } else if (Website.CONTENT_ITEM_TYPE.equals(mimetype)) {
            setWebSiteFields(dataCursor, contactBean);
        } else if (Im.CONTENT_ITEM_TYPE.equals(mimetype)) {
            setImFields(dataCursor, contactBean);
        } else if (CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimetype)) {
            setEventFields(dataCursor, contactBean);
        } else if (CommonDataKinds.Relation.CONTENT_ITEM_TYPE.equals(mimetype)) {
            setRelationFields(dataCursor, contactBean);
        } else if (Photo.CONTENT_ITEM_TYPE.equals(mimetype)) {
            setPhotoFields(dataCursor, contactBean);
        } else if ("vnd.android.cursor.item/vnd.com.huawei.camcard.photo".equals(mimetype)) {
            setCamCardFields(dataCursor, contactBean);
        } else {
            HwLog.d(TAG, "setContactFieldsWithDataCursor else");
        }
    }

    /**
     * Sets phone fields, called by {@link #setContactFieldsWithDataCursor}.
     */
    public static void setPhoneFields(Cursor dataCursor, RawContactBean contactBean) {
        if (dataCursor != null && contactBean != null) {
            // Column 3 holds the number, column 4 the type and column 5 the custom label. A row
            // with an empty number is dropped before its type is looked at.
            String phoneNumber = dataCursor.getString(3);
            int type = dataCursor.getInt(4);
            String label = null;

            if (TextUtils.isEmpty(phoneNumber)) {
                HwLog.w(TAG, "phone number is null");
                return;
            }

            // Each helper returns false when it stored the number and true when the type is not
            // one of its own. The || stops at the first helper that handled the row, and only
            // types neither knows reach the custom branch. Example: TYPE_WORK is handled by Part1,
            // which returns false, so the method returns. TYPE_CUSTOM passes both helpers and
            // continues.
            if (!setPhoneFieldsPart1(contactBean, type, phoneNumber) ||
                !setPhoneFieldsPart2(contactBean, type, phoneNumber)) {
                return;
            }

            // Types that neither helper handles and that are not TYPE_CUSTOM end here without
            // being stored.
            if (type == Phone.TYPE_CUSTOM) {
                label = dataCursor.getString(5);
                // The device-custom entry is recorded before the label check, so it is kept even
                // when the label is empty and the number falls back to the mobile slot.
                setPhoneFieldsForVoiceBox(dataCursor, contactBean, phoneNumber, label);
                if (TextUtils.isEmpty(label)) {
                    // A custom phone with no label is stored as a mobile number.
                    contactBean.setKindByType(Phone.CONTENT_ITEM_TYPE, Phone.TYPE_MOBILE, phoneNumber);
                } else {
                    contactBean.setCustomEntry(Phone.CONTENT_ITEM_TYPE, label, phoneNumber);
                }
            }
        }
    }

    private static void setPhoneFieldsForVoiceBox(Cursor dataCursor, RawContactBean contactBean,
            String phoneNumber, String label) {
        // Columns 9 and 10 must both be non-null. Otherwise no device-custom entry is added and
        // only the regular phone entry is kept.
        String normalizedNumber = dataCursor.getString(9);
        String phoneId = dataCursor.getString(10);
        if (normalizedNumber != null && phoneId != null) {
            contactBean.setDeviceCustom(new String[] { phoneNumber, label, normalizedNumber,
                    phoneId });
        }
    }

    /**
     * Covers the first six standard phone types. The boolean is inverted from what one might
     * expect: false means "stored", true means "not one of mine".
     */
    private static boolean setPhoneFieldsPart1(RawContactBean contactBean, int type,
            String phoneNumber) {
        if (type == Phone.TYPE_OTHER) {
            contactBean.setKindByType(Phone.CONTENT_ITEM_TYPE, Phone.TYPE_OTHER, phoneNumber);
        } else if (type == Phone.TYPE_HOME) {
            contactBean.setKindByType(Phone.CONTENT_ITEM_TYPE, Phone.TYPE_HOME, phoneNumber);
        } else if (type == Phone.TYPE_WORK) {
            contactBean.setKindByType(Phone.CONTENT_ITEM_TYPE, Phone.TYPE_WORK, phoneNumber);
        } else if (type == Phone.TYPE_MAIN) {
            contactBean.setKindByType(Phone.CONTENT_ITEM_TYPE, Phone.TYPE_MAIN, phoneNumber);
        } else if (type == Phone.TYPE_MMS) {
            contactBean.setKindByType(Phone.CONTENT_ITEM_TYPE, Phone.TYPE_MMS, phoneNumber);
        } else if (type == Phone.TYPE_COMPANY_MAIN) {
            contactBean.setKindByType(Phone.CONTENT_ITEM_TYPE, Phone.TYPE_COMPANY_MAIN, phoneNumber);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Covers the remaining standard phone types with the same return convention as Part1.
     * TYPE_CUSTOM is deliberately absent so that setPhoneFields can handle its label.
     */
    private static boolean setPhoneFieldsPart2(RawContactBean contactBean, int type,
            String phoneNumber) {
        if (type == Phone.TYPE_MOBILE) {
            contactBean.setKindByType(Phone.CONTENT_ITEM_TYPE, Phone.TYPE_MOBILE, phoneNumber);
        } else if (type == Phone.TYPE_WORK_MOBILE) {
            contactBean.setKindByType(Phone.CONTENT_ITEM_TYPE, Phone.TYPE_WORK_MOBILE, phoneNumber);
        } else if (type == Phone.TYPE_OTHER_FAX) {
            contactBean.setKindByType(Phone.CONTENT_ITEM_TYPE, Phone.TYPE_OTHER_FAX, phoneNumber);
        } else if (type == Phone.TYPE_FAX_WORK) {
            contactBean.setKindByType(Phone.CONTENT_ITEM_TYPE, Phone.TYPE_FAX_WORK, phoneNumber);
        } else if (type == Phone.TYPE_FAX_HOME) {
            contactBean.setKindByType(Phone.CONTENT_ITEM_TYPE, Phone.TYPE_FAX_HOME, phoneNumber);
        } else if (type == Phone.TYPE_PAGER) {
            contactBean.setKindByType(Phone.CONTENT_ITEM_TYPE, Phone.TYPE_PAGER, phoneNumber);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Sets nick name, called by {@link #setContactFieldsWithDataCursor}.
     */
    public static void setNickname(Cursor dataCursor, RawContactBean contactBean) {
        if (dataCursor != null && contactBean != null) {
            // Unlike most setters here, the nickname is passed through as read, so a null value
            // reaches setNickName as null rather than "".
            String nickName = dataCursor.getString(3);
            contactBean.setNickName(nickName);
        }
    }

    /**
     * Sets email fields.
     */
    public static void setEmailFields(Cursor dataCursor, RawContactBean contactBean) {
        if (dataCursor != null && contactBean != null) {
            String email = dataCursor.getString(3);
            int emailType = dataCursor.getInt(4);

            // A row with an empty address is dropped before its type is looked at.
            if (TextUtils.isEmpty(email)) {
                HwLog.w(TAG, "email value is null");
                return;
            }

            if (emailType == Email.TYPE_HOME) {
                contactBean.setKindByType(Email.CONTENT_ITEM_TYPE, Email.TYPE_HOME, email);
            } else if (emailType == Email.TYPE_WORK) {
                contactBean.setKindByType(Email.CONTENT_ITEM_TYPE, Email.TYPE_WORK, email);
            } else if (emailType == Email.TYPE_OTHER) {
                contactBean.setKindByType(Email.CONTENT_ITEM_TYPE, Email.TYPE_OTHER, email);
            } else if (emailType == Email.TYPE_CUSTOM) {
                String label = dataCursor.getString(5);
                if (!StringUtil.isNullOrEmpty(label)) {
                    contactBean.setCustomEntry(Email.CONTENT_ITEM_TYPE, label, email);
                } else {
                    contactBean.setKindByType(Email.CONTENT_ITEM_TYPE, Email.TYPE_HOME, email);
                }
            } else {
                contactBean.setKindByType(Email.CONTENT_ITEM_TYPE, Email.TYPE_HOME, email);
            }
        }
    }

    /**
     * This function is for: setting address to the bean.
     */
    protected static void setAddressFields(Cursor dataCursor, RawContactBean contactBean) {
        if (dataCursor != null && contactBean != null) {
            // cursor column indexes of the address parts
            int[] postalColumns = new int[]{7, 8, 6, 9, 10, 11, 12};
            int type = dataCursor.getInt(4);
            String[] results = new String[postalColumns.length];
            for (int i = 0; i < results.length; ++i) {
                String part = dataCursor.getString(postalColumns[i]);
                // A null part becomes "", so the array always has seven non-null entries.
                if (part == null) {
                    results[i] = "";
                } else {
                    results[i] = part;
                }
            }
            if (type == StructuredPostal.TYPE_HOME) {
                contactBean.setAddressByType(StructuredPostal.TYPE_HOME, results);
            } else if (type == StructuredPostal.TYPE_WORK) {
                contactBean.setAddressByType(StructuredPostal.TYPE_WORK, results);
            } else if (type == StructuredPostal.TYPE_OTHER) {
                contactBean.setAddressByType(StructuredPostal.TYPE_OTHER, results);
            } else if (type == StructuredPostal.TYPE_CUSTOM) {
                String label = dataCursor.getString(5);
                // A custom address without a label goes to the home slot. Types other than the
                // four handled here are logged and dropped, unlike email, where unknown types fall
                // back to home.
                if (TextUtils.isEmpty(label)) {
                    contactBean.setAddressByType(StructuredPostal.TYPE_HOME, results);
                } else {
                    contactBean.setCustomAddress(label, results);
                }
            } else {
                HwLog.d(TAG, "setAddressFields else");
            }
        }
    }

    /**
     * This function is for: setting organization to the bean.
     */
    protected static void setOrganizationFields(Cursor dataCursor, RawContactBean contactBean) {
        if (dataCursor != null && contactBean != null) {
            // The company comes from column 3 and the title from column 6, which fits the same
            // DATA-number-plus-two layout (COMPANY is DATA1, TITLE is DATA4). Nulls become "".
            String company = dataCursor.getString(3);
            contactBean.setOrganizationByType(Organization.COMPANY, company == null ? "" : company);

            String jobTitle = dataCursor.getString(6);
            contactBean.setOrganizationByType(Organization.TITLE, jobTitle == null ? "" : jobTitle);
        }
    }

    /**
     * This function is for: setting notes to the bean.
     * @param dataCursor  the cursor over the data table
     * @param contactBean the contact to fill
     */
    protected static void setNotesFields(Cursor dataCursor, RawContactBean contactBean) {
        if (dataCursor != null && contactBean != null) {
            // A null note is stored as "", so an existing note on the bean is always overwritten
            // by this row.
            String notes = dataCursor.getString(3);
            contactBean.setNotes(notes == null ? "" : notes);
        }
    }

    /**
     * This function is for: setting website to the bean.
     * @param dataCursor  the cursor over the data table
     * @param contactBean the contact to fill
     */
    protected static void setWebSiteFields(Cursor dataCursor, RawContactBean contactBean) {
        if (dataCursor != null && contactBean != null) {
            int websiteType = dataCursor.getInt(4);
            String website = dataCursor.getString(3);

            // A row with an empty URL is dropped.
            if (TextUtils.isEmpty(website)) {
                HwLog.w(TAG, "website value is null");
                return;
            }

            // Five website types (OTHER, HOMEPAGE, BLOG, PROFILE and FTP) are stored under OTHER,
            // so their original type is lost. Only HOME and WORK keep their own key. Custom and
            // other types are logged and dropped.
            if (SyncHelper.isMultiEqualOr(websiteType, Website.TYPE_OTHER, Website.TYPE_HOMEPAGE,
                    Website.TYPE_BLOG, Website.TYPE_PROFILE, Website.TYPE_FTP)) {
                contactBean.setKindByType(Website.CONTENT_ITEM_TYPE, Website.TYPE_OTHER, website);
            } else if (websiteType == Website.TYPE_HOME) {
                contactBean.setKindByType(Website.CONTENT_ITEM_TYPE, Website.TYPE_HOME, website);
            } else if (websiteType == Website.TYPE_WORK) {
                contactBean.setKindByType(Website.CONTENT_ITEM_TYPE, Website.TYPE_WORK, website);
            } else {
                if (HwLog.IS_HWFLOW) {
                    HwLog.w(TAG, "webSiteType is " + websiteType);
                }
            }
        }
    }

    /**
     * This function is for: setting im to the bean.
     * @param dataCursor  the cursor over the data table
     * @param contactBean the contact to fill
     */
    public static void setImFields(Cursor dataCursor, RawContactBean contactBean) {
        if (dataCursor != null && contactBean != null) {
            // The protocol comes from column 7, not from the type column 4 the other setters use.
            // The custom protocol name comes from column 8.
            int type = dataCursor.getInt(7);
            String data = dataCursor.getString(3);

            if (TextUtils.isEmpty(data)) {
                return;
            }

            // Part1 runs for every non-empty row and stores AIM, ICQ, Jabber, MSN, Yahoo and QQ.
            // The chain below stores the remaining protocols (Google Talk, Skype and custom). The
            // two sets do not overlap, so each row is stored at most once.
            setImFieldsPart1(contactBean, type, data);

            if (type == Im.PROTOCOL_GOOGLE_TALK) {
                contactBean.setKindByType(Im.CONTENT_ITEM_TYPE, Im.PROTOCOL_GOOGLE_TALK,
                        data);
            } else if (type == Im.PROTOCOL_SKYPE) {
                contactBean.setKindByType(Im.CONTENT_ITEM_TYPE, Im.PROTOCOL_SKYPE,
                        data);
            } else if (type == Im.PROTOCOL_CUSTOM) {
                String label = dataCursor.getString(8);
                if (TextUtils.isEmpty(label)) {
                    // A custom protocol without a label is stored under the AIM key.
                    contactBean.setKindByType(Im.CONTENT_ITEM_TYPE, Im.PROTOCOL_AIM, data);
                } else {
                    contactBean.setCustomEntry(Im.CONTENT_ITEM_TYPE, label, data);
                }
            } else {
                if (HwLog.IS_HWFLOW) {
                    HwLog.w(TAG, "setImFields type = " + type);
                }
            }
        }
    }

    private static void setImFieldsPart1(RawContactBean contactBean, int type, String data) {
        if (type == Im.PROTOCOL_AIM) {
            // AIM is stored under the same key that unlabeled custom protocols use.
            contactBean.setKindByType(Im.CONTENT_ITEM_TYPE, Im.PROTOCOL_AIM, data);
        } else if (type == Im.PROTOCOL_ICQ) {
            contactBean.setKindByType(Im.CONTENT_ITEM_TYPE, Im.PROTOCOL_ICQ, data);
        } else if (type == Im.PROTOCOL_JABBER) {
            contactBean.setKindByType(Im.CONTENT_ITEM_TYPE, Im.PROTOCOL_JABBER, data);
        } else if (type == Im.PROTOCOL_MSN) {
            contactBean.setKindByType(Im.CONTENT_ITEM_TYPE, Im.PROTOCOL_MSN, data);
        } else if (type == Im.PROTOCOL_YAHOO) {
            contactBean.setKindByType(Im.CONTENT_ITEM_TYPE, Im.PROTOCOL_YAHOO, data);
        } else if (type == Im.PROTOCOL_QQ) {
            contactBean.setKindByType(Im.CONTENT_ITEM_TYPE, Im.PROTOCOL_QQ, data);
        } else {
            if (HwLog.IS_HWFLOW) {
                HwLog.w(TAG, "type = " + type);
            }
        }
    }

    /**
     * This function is for: setting events to the bean.
     * @param dataCursor  the cursor over the data table
     * @param contactBean the contact to fill
     */
    protected static void setEventFields(Cursor dataCursor, RawContactBean contactBean) {
        if (dataCursor != null && contactBean != null) {
            // Column 3 holds the event date text and column 4 its type. A row with an empty date
            // is dropped.
            int eventType = dataCursor.getInt(4);
            String data = dataCursor.getString(3);

            if (TextUtils.isEmpty(data)) {
                HwLog.w(TAG, "event value is null");
                return;
            }

            if (eventType == CommonDataKinds.Event.TYPE_BIRTHDAY) {
                contactBean.setKindByType(CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                        CommonDataKinds.Event.TYPE_BIRTHDAY, data);
            } else if (eventType == 4) {
                contactBean.setKindByType(CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                        4, data);
            } else if (eventType == CommonDataKinds.Event.TYPE_ANNIVERSARY) {
                contactBean.setKindByType(CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                        CommonDataKinds.Event.TYPE_ANNIVERSARY, data);
            } else if (eventType == CommonDataKinds.Event.TYPE_OTHER) {
                contactBean.setKindByType(CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                        CommonDataKinds.Event.TYPE_OTHER, data);
            } else if (eventType == CommonDataKinds.Event.TYPE_CUSTOM) {
                String label = dataCursor.getString(5);
                // A custom event without a label is stored as an anniversary. Types not listed are
                // logged and dropped.
                if (TextUtils.isEmpty(label)) {
                    contactBean.setKindByType(CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                            CommonDataKinds.Event.TYPE_ANNIVERSARY, data);
                } else {
                    contactBean.setCustomEntry(CommonDataKinds.Event.CONTENT_ITEM_TYPE, label, data);
                }
            } else {
                if (HwLog.IS_HWFLOW) {
                    HwLog.w(TAG, "setEventFields type = " + eventType);
                }
            }
        }
    }

    /**
     * This function is for: setting Relation to the bean.
     * @param dataCursor  the cursor over the data table
     * @param contactBean the contact to fill
     */
    protected static void setRelationFields(Cursor dataCursor, RawContactBean contactBean) {
        if (dataCursor != null && contactBean != null) {
            int relationType = dataCursor.getInt(4);
            String data = dataCursor.getString(3);

            if (TextUtils.isEmpty(data)) {
                HwLog.w(TAG, "relation value is null");
                return;
            }

            // Same convention as the phone helpers: a helper returns false once it has stored the
            // relation. Only types neither helper covers reach the custom check, and any
            // non-custom type left over is silently dropped.
            if (!setRelationFieldsPart1(contactBean, relationType, data) ||
                !setRelationFieldsPart2(contactBean, relationType, data)) {
                return;
            }

            if (relationType == CommonDataKinds.Relation.TYPE_CUSTOM) {
                String label = dataCursor.getString(5);
                // A custom relation without a label is stored under ASSISTANT.
                if (TextUtils.isEmpty(label)) {
                    contactBean.setKindByType(CommonDataKinds.Relation.CONTENT_ITEM_TYPE,
                            CommonDataKinds.Relation.TYPE_ASSISTANT, data);
                } else {
                    contactBean.setCustomEntry(CommonDataKinds.Relation.CONTENT_ITEM_TYPE, label, data);
                }
            }
        }
    }

    /**
     * Covers the first seven named relation types. It returns false when it stored the value and
     * true when the type belongs to Part2 or to the custom path.
     */
    private static boolean setRelationFieldsPart1(RawContactBean contactBean, int relationType,
            String data) {
        if (relationType == CommonDataKinds.Relation.TYPE_ASSISTANT) {
            contactBean.setKindByType(CommonDataKinds.Relation.CONTENT_ITEM_TYPE,
                    CommonDataKinds.Relation.TYPE_ASSISTANT, data);
        } else if (relationType == CommonDataKinds.Relation.TYPE_BROTHER) {
            contactBean.setKindByType(CommonDataKinds.Relation.CONTENT_ITEM_TYPE,
                    CommonDataKinds.Relation.TYPE_BROTHER, data);
        } else if (relationType == CommonDataKinds.Relation.TYPE_CHILD) {
            contactBean.setKindByType(CommonDataKinds.Relation.CONTENT_ITEM_TYPE,
                    CommonDataKinds.Relation.TYPE_CHILD, data);
        } else if (relationType == CommonDataKinds.Relation.TYPE_DOMESTIC_PARTNER) {
            contactBean.setKindByType(CommonDataKinds.Relation.CONTENT_ITEM_TYPE,
                    CommonDataKinds.Relation.TYPE_DOMESTIC_PARTNER, data);
        } else if (relationType == CommonDataKinds.Relation.TYPE_FATHER) {
            contactBean.setKindByType(CommonDataKinds.Relation.CONTENT_ITEM_TYPE,
                    CommonDataKinds.Relation.TYPE_FATHER, data);
        } else if (relationType == CommonDataKinds.Relation.TYPE_FRIEND) {
            contactBean.setKindByType(CommonDataKinds.Relation.CONTENT_ITEM_TYPE,
                    CommonDataKinds.Relation.TYPE_FRIEND, data);
        } else if (relationType == CommonDataKinds.Relation.TYPE_MANAGER) {
            contactBean.setKindByType(CommonDataKinds.Relation.CONTENT_ITEM_TYPE,
                    CommonDataKinds.Relation.TYPE_MANAGER, data);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Covers the remaining seven named relation types with the same inverted return value as
     * Part1. TYPE_CUSTOM is left to setRelationFields.
     */
    private static boolean setRelationFieldsPart2(RawContactBean contactBean, int relationType,
            String data) {
        if (relationType == CommonDataKinds.Relation.TYPE_MOTHER) {
            contactBean.setKindByType(CommonDataKinds.Relation.CONTENT_ITEM_TYPE,
                    CommonDataKinds.Relation.TYPE_MOTHER, data);
        } else if (relationType == CommonDataKinds.Relation.TYPE_PARENT) {
            contactBean.setKindByType(CommonDataKinds.Relation.CONTENT_ITEM_TYPE,
                    CommonDataKinds.Relation.TYPE_PARENT, data);
        } else if (relationType == CommonDataKinds.Relation.TYPE_PARTNER) {
            contactBean.setKindByType(CommonDataKinds.Relation.CONTENT_ITEM_TYPE,
                    CommonDataKinds.Relation.TYPE_PARTNER, data);
        } else if (relationType == CommonDataKinds.Relation.TYPE_REFERRED_BY) {
            contactBean.setKindByType(CommonDataKinds.Relation.CONTENT_ITEM_TYPE,
                    CommonDataKinds.Relation.TYPE_REFERRED_BY, data);
        } else if (relationType == CommonDataKinds.Relation.TYPE_RELATIVE) {
            contactBean.setKindByType(CommonDataKinds.Relation.CONTENT_ITEM_TYPE,
                    CommonDataKinds.Relation.TYPE_RELATIVE, data);
        } else if (relationType == CommonDataKinds.Relation.TYPE_SISTER) {
            contactBean.setKindByType(CommonDataKinds.Relation.CONTENT_ITEM_TYPE,
                    CommonDataKinds.Relation.TYPE_SISTER, data);
        } else if (relationType == CommonDataKinds.Relation.TYPE_SPOUSE) {
            contactBean.setKindByType(CommonDataKinds.Relation.CONTENT_ITEM_TYPE,
                    CommonDataKinds.Relation.TYPE_SPOUSE, data);
        } else {
            return true;
        }
        return false;
    }

    /**
     * This function is for: setting photo to the bean.
     * @param dataCursor  the cursor over the data table
     * @param contactBean the contact to fill
     */
    protected static void setPhotoFields(Cursor dataCursor, RawContactBean contactBean) {
        if (dataCursor != null && contactBean != null) {
            // The blob from column 17 is only stored when non-empty. The file names from columns
            // 12 and 16 are passed on even when null, so this row always replaces the bean's photo
            // names.
            byte[] photo = dataCursor.getBlob(17);
            if (photo != null && photo.length > 0) {
                contactBean.setPhoto(photo);
            }
            String photoName = dataCursor.getString(12);
            contactBean.setPhotoFileName(photoName);
            String localPhotoName = dataCursor.getString(16);
            contactBean.setLocalPhotoFileName(localPhotoName);

        }
    }

    /**
     * This function is for: setting camcard to the bean.
     * @param dataCursor  the cursor over the data table
     * @param contactBean the contact to fill
     */
    public static void setCamCardFields(Cursor dataCursor, RawContactBean contactBean) {
        if (dataCursor != null && contactBean != null) {
            byte[] card = dataCursor.getBlob(17);
            if (card != null && card.length > 0) {
                // The card image is not stored. Only the result of IoUtil.getByteArraySha256 over
                // the blob is kept, and only for a non-empty blob. Column 17 is the same blob
                // column the photo setter reads.
                contactBean.setCard((IoUtil.getByteArraySha256(card)));
            }
            String cardName = dataCursor.getString(12);
            // The card file names come from the same columns 12 and 16 as the photo names and are
            // set even when null.
            contactBean.setCardFileName(cardName);

            String localCardName = dataCursor.getString(16);
            contactBean.setLocalCardFileName(localCardName);
        }
    }

    /**
     * set some fields' value using the rawContactCursor.
     * @param rawContactCursor rawContactCursor
     * @param contactBean contactBean
     */
    private static void setContactFieldsWithRawContactCursor(Cursor rawContactCursor,
            RawContactBean contactBean) {
        // Columns 1 to 9 are copied in projection order. Column 0, the id, was already used as the
        // map key, and column 5 is the dirty flag that the raw contact pass also logs.
        contactBean.setUid(rawContactCursor.getString(1));
        contactBean.setGuid(rawContactCursor.getString(2));
        contactBean.setUnStructUid(rawContactCursor.getString(3));
        contactBean.setVersion(rawContactCursor.getString(4));
        contactBean.setDirty(rawContactCursor.getString(5));
        contactBean.setStarred(rawContactCursor.getString(6));
        contactBean.setTimesContacted(rawContactCursor.getString(7));
        contactBean.setStarredOrder(rawContactCursor.getString(8));
        contactBean.setIsPrivate(rawContactCursor.getString(9));
    }

    private static List<RawContactBean> sortWithRawContactIds(boolean syncAll, String[] ids,
            Map<String, RawContactBean> beans) {
        // Sized to the whole map, which may also hold beans outside the requested ids.
        List<RawContactBean> contactBeans = new ArrayList<RawContactBean>(beans.size());

        if (syncAll) {
            // With syncAll, the result follows the iteration order of the caller's map and
            // includes every bean in it, even those left from earlier calls.
            for (Entry<String, RawContactBean> entry : beans.entrySet()) {
                contactBeans.add(entry.getValue());
            }
        } else {
            // With specific ids, the result follows the order of the ids array. Ids with no bean
            // (deleted, in another account or never returned) are left out, and an id repeated in
            // the array appears twice in the result.
            for (String id : ids) {
                RawContactBean rawContactBean = beans.get(id);
                if (rawContactBean != null) {
                    contactBeans.add(rawContactBean);
                }
            }
        }
        return contactBeans;
    }
}
