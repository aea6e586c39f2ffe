/*
 * Brings the local profile contact in line with profile vCards that arrive as a JSON array of
 * objects whose values are vCard strings. syncProfileToLocal reads the local profile raw contacts
 * through SqlHelper and parses every non-empty incoming value into a RawContactBean. The local set
 * is replaced outright when there are no local entries but some arrived, or when more are stored
 * than arrived. Otherwise SHA-256 digests of normalized vCards are compared, and the local set is
 * replaced only if some incoming vCard has no local match. Replacement goes through DataHelper as
 * a delete followed by an insert, with the sync-profile flag raised while it runs.
 */
package com.huawei.contacts.syncbywatchkit.utils;

import android.content.Context;
import android.database.SQLException;

import com.huawei.android.hicloud.sync.exception.SyncAplicationException;
import com.huawei.contacts.sync.DataHelper;
import com.huawei.contacts.sync.rawcontact.ContactVcardBuilder;
import com.huawei.contacts.sync.rawcontact.ContactVcardParser;
import com.huawei.contacts.sync.rawcontact.RawContactBean;
import com.huawei.contacts.sync.utils.ExceptionParser;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.SqlHelper;
import com.huawei.contacts.sync.utils.StringUtil;
import com.huawei.contacts.syncbywatchkit.tlv.HexUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileDataHelper {

    /**
     * Sync profile to local
     *
     * @param context context
     * @param array profile json array
     * @param helper helper
     */

    public static void syncProfileToLocal(Context context, JSONArray array, DataHelper helper) {
        if (array == null || array.length() == 0) {
            return;
        }

        // Starts true and is ANDed for each object. One object with an unmatched vCard turns it
        // false, and only false makes doInsertProfileToLocal replace the local profile.
        boolean isSyncAll = true;
        List<RawContactBean> profileList = new ArrayList<RawContactBean>(10);
        Map<String, String> sqlContactSha256Map = new HashMap<String, String>(16);

        // 0.profileRawContacts data from local
        Map<String, RawContactBean> profileRawContacts = SqlHelper.getLocalProfileRawContacts(context);

        // 1.profileList data from the given json array
        parseProfileData(array, profileList);
        // Passing false forces the delete-and-insert path.
        if (profileRawContacts.isEmpty() && profileList.size() > 0) {
            doInsertProfileToLocal(false, helper, profileList);
            return;
        } else if (profileRawContacts.size() > profileList.size()) {
            helper.deleteAllProfileRawContacts();
            doInsertProfileToLocal(false, helper, profileList);
            return;
        }

        // 2.sqlContactSha256Map data from SqlHelper
        for (Map.Entry<String, RawContactBean> entry : profileRawContacts.entrySet()) {
            RawContactBean bean = entry.getValue();
            if (bean instanceof RawContactBean) {
                // Local vCards lose the reserved-to-custom block, the UID line and the account
                // block before hashing. Incoming vCards lose only the account block, so digests
                // match only when the incoming text already lacks the other two parts.
                String vcard = buildVcardWithOutAccountFields(
                        buildVcardWithOutReservedAndUidFields(ContactVcardBuilder.buildVcard(bean)));
                sqlContactSha256Map.put(
                        getSha256Digest(vcard),
                        vcard
                );
            }
        }

        // 3.compare the given profile data with SqlHelper data
        for (int i = 0; i < array.length(); i++) {
            try {
                // The non-short-circuit & keeps checking every object, so each key is still logged
                // after the first mismatch.
                isSyncAll = isSyncAll & isSyncProfileDataAll(array.getJSONObject(i), sqlContactSha256Map);
            } catch (JSONException e) {
                HwLog.e("ProfileDataHelper", "syncProfileToLocal failed due to json error");
            }
        }
        doInsertProfileToLocal(isSyncAll, helper, profileList);
    }

    /**
     * Returns false as soon as one value hashes to a digest that is not in the map. A value whose
     * read throws JSONException is logged and does not count as a mismatch, and an object with no
     * keys returns true.
     */
    private static boolean isSyncProfileDataAll(JSONObject json, Map<String, String> sqlContactSha256Map) {
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                String profileVcard = json.getString(key);
                String profileVcardWithOutAccount = ProfileDataHelper.buildVcardWithOutAccountFields(profileVcard);
                String sha256Profile = ProfileDataHelper.getSha256Digest(profileVcardWithOutAccount);
                if (sqlContactSha256Map.containsKey(sha256Profile)) {
                    HwLog.i("ProfileDataHelper", "profile key = " + key + ", data already exits.");
                } else {
                    HwLog.w("ProfileDataHelper", "profile key = " + key + ", data not same.");
                    return false;
                }
            } catch (JSONException e) {
                HwLog.e("ProfileDataHelper", "JsonException");
            }
        }
        return true;
    }

    /**
     * Does nothing when isSyncAll is true. Otherwise every exception is logged and swallowed, so a
     * failure after the delete can leave the profile empty without the caller knowing. The finally
     * block lowers the flag again on every path.
     */
    private static void doInsertProfileToLocal(boolean isSyncAll, DataHelper helper, List<RawContactBean> profileList) {
        if (!isSyncAll) {
            try {
                helper.deleteAllProfileRawContacts();
                helper.setSyncProfile(true);
                helper.insertRawContacts(profileList, false);
            } catch (SyncAplicationException e) {
                HwLog.e("ProfileDataHelper", "syncProfileToLocal failed" + e.getLocalizedMessage());
            } catch (SQLException e) {
                HwLog.e("ProfileDataHelper", "syncProfileToLocal failed " + ExceptionParser.getExceptionTag("SQLException"));
            } catch (IllegalArgumentException e) {
                HwLog.e("ProfileDataHelper", "syncProfileToLocal failed IllegalArgumentException");
            } catch (Exception e) {
                HwLog.e("ProfileDataHelper", "syncProfileToLocal failed Exception");
            } finally {
                helper.setSyncProfile(false);
            }
        }
    }

    /**
     * An object whose read fails is skipped as a whole. Null or empty values are skipped too, so
     * profileList can be shorter than the number of values.
     */
    private static void parseProfileData(JSONArray array, List<RawContactBean> profileList) {
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject json = array.getJSONObject(i);
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    doWithValueofProfile(json, key, profileList);
                }
            } catch (JSONException e) {
                HwLog.e("ProfileDataHelper", "JsonException");
            }
        }
    }

    private static void doWithValueofProfile(JSONObject json, String key, List<RawContactBean> profileList) {
        try {
            String value = json == null ? null : json.getString(key);
            if (!StringUtil.isNullOrEmpty(value)) {
                profileList.add(ContactVcardParser.parseVcard(value));
            }
        } catch (JSONException e) {
            HwLog.e("ProfileDataHelper", "JsonException");
        }
    }

    /**
     * Returns null for null input. If SHA-256 or UTF-8 is unavailable, it returns the input text
     * itself, so the map key is then the plain vCard rather than a digest.
     */
    private static String getSha256Digest(String contact) {
        String sha256Contact = contact;
        if (contact == null) {
            return sha256Contact;
        }

        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(contact.getBytes("UTF-8"));
            sha256Contact = HexUtil.byteToHex(sha256.digest());
        } catch (NoSuchAlgorithmException e) {
            HwLog.e("ProfileDataHelper", "Got execption NoSuchAlgorithm.");
        } catch (UnsupportedEncodingException e) {
            HwLog.e("ProfileDataHelper", "Got execption UnsupportedEncodingException.");
        }
        return sha256Contact;
    }


    /**
     * Removes the text from "X-HW-RESERVED1:" up to "X-CUSTOM-PARAM:" and also the whole UID line
     * with its CRLF. The reserved marker must come before the custom marker, and both before the
     * UID line. If any marker is missing, the vCard is returned unchanged. Example:
     * "A\r\nX-HW-RESERVED1:r\r\nX-CUSTOM-PARAM:c\r\nUID:u\r\nEND" becomes
     * "A\r\nX-CUSTOM-PARAM:c\r\nEND".
     */
    private static String buildVcardWithOutReservedAndUidFields(String profileVcard) {
        String reservedString = "X-HW-RESERVED1:";
        String customString = "X-CUSTOM-PARAM:";
        String originalprofileVcard = profileVcard;
        int reservedStringPos = originalprofileVcard.indexOf(reservedString);
        int customStringPos = originalprofileVcard.indexOf(customString);

        String uidString = "UID:";
        int uidStringPos = originalprofileVcard.indexOf(uidString);
        int uidLineEndPos = originalprofileVcard.indexOf("\r\n", uidStringPos);

        if (reservedStringPos != -1 && customStringPos != -1 && uidStringPos != -1 && uidLineEndPos != -1) {
            profileVcard = originalprofileVcard.substring(0, reservedStringPos) + originalprofileVcard.substring(customStringPos, uidStringPos) + originalprofileVcard.substring(uidLineEndPos + 2);
        }
        return profileVcard;
    }

    /**
     * Cuts from "X-HW-ACCOUNT-TYPE:" up to "X-HW-HICALL-DATA:" and keeps the latter, which must
     * come second. If either marker is missing, the input comes back unchanged. Example:
     * "N:a\r\nX-HW-ACCOUNT-TYPE:t\r\nX-HW-HICALL-DATA:h" becomes "N:a\r\nX-HW-HICALL-DATA:h".
     */
    private static String buildVcardWithOutAccountFields(String profileVcard) {

        String startAccountTypeMagicString = "X-HW-ACCOUNT-TYPE:";
        String endAccountTypeMagicString = "X-HW-HICALL-DATA:";
        String originalprofileVcard = profileVcard;
        int startAccountTypeMagicStringPos = originalprofileVcard.indexOf(startAccountTypeMagicString);
        int endAccountTypeMagicStringPos = originalprofileVcard.indexOf(endAccountTypeMagicString);
        if (startAccountTypeMagicStringPos != -1 && endAccountTypeMagicStringPos != -1) {
            profileVcard = originalprofileVcard.substring(0, startAccountTypeMagicStringPos) + originalprofileVcard.substring(endAccountTypeMagicStringPos);
        }
        return profileVcard;
    }
}
