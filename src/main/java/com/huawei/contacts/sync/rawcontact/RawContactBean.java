package com.huawei.contacts.sync.rawcontact;

import android.util.Base64;

import com.huawei.contacts.sync.hicall.HiCallDeviceModel;
import com.huawei.contacts.sync.utils.Bean;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.StringUtil;
import com.huawei.contacts.sync.utils.SyncHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One contact as the sync reads it from the provider or from a vCard. Ids and sync tags:
 * id is the raw contact _id (or the recycle raw_contact_id), uid is sync1, guid sync2 (the cloud
 * id) and unStructUid sync3. Bean state 2 is a normal contact, -1 a recycled one.
 */
public class RawContactBean implements Comparable<RawContactBean>, Bean {

    /**
     * The vCard format this code writes; cards from before it carry no starred order and no card
     * hash.
     */
    public static final int CURRENT_VCARD_VERSION = 90006300;

    private static final String TAG = "RawContactBean";

    private static final String MIMETYPE_PHONE = "vnd.android.cursor.item/phone_v2";

    /**
     * Structured name keys, data2 to data9 of the StructuredName row.
     */
    private static final String[] NAME_KEYS = {
            "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9"
    };

    private static final int ADDRESS_PARTS = 7;

    private String mId;
    private String mUid;
    private String mGuid;
    private String mUnStructUid;
    private String mVersion;
    private String mDirty;
    private int mBeanState = 2;
    private long mRecycleTime;
    private boolean mIsEqualCompareBeanExist;
    private boolean mIsFillFullData;
    private SyncHelper.FillStatus mFillStatus;
    private int mVcardVersion = CURRENT_VCARD_VERSION;

    private String mAccountType;
    private String mAccountName;
    private String mStarred;
    private String mIsPrivate;
    private String mStarredOrder;
    private String mTimesContacted;
    private String mReservedField1;
    private String mReservedField2;
    private String mReservedField3;

    private String mNickName;
    private String mNotes;
    private final Map<String, String> mStructuredName = new HashMap<>(16);
    private final Map<String, String> mOrganization = new HashMap<>(4);
    private final Map<String, Map<Integer, ArrayList<String>>> mKinds = new HashMap<>(16);
    private final Map<String, HashMap<String, List<String>>> mCustomEntries = new HashMap<>(16);
    private final Map<Integer, ArrayList<String[]>> mAddresses = new HashMap<>(4);
    private final HashMap<String, List<String[]>> mCustomAddress = new HashMap<>(4);
    private final ArrayList<String[]> mDeviceCustomList = new ArrayList<>(4);
    private final List<String> mGroupNameList = new ArrayList<>(4);
    private List<HiCallDeviceModel> mHiCallDeviceList;

    private byte[] mPhoto;
    private String mPhotoFileName;
    private String mLocalPhotoFileName;
    private String mCard;
    private String mCardFileName;
    private String mLocalCardFileName;

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void setId(String id) {
        mId = id;
    }

    @Override
    public String getUid() {
        return mUid;
    }

    @Override
    public void setUid(String uid) {
        mUid = uid;
    }

    @Override
    public String getGuid() {
        return mGuid;
    }

    @Override
    public void setGuid(String guid) {
        mGuid = guid;
    }

    @Override
    public String getUnStructUid() {
        return mUnStructUid;
    }

    @Override
    public void setUnStructUid(String unStructUid) {
        mUnStructUid = unStructUid;
    }

    @Override
    public String getVersion() {
        return mVersion;
    }

    @Override
    public void setVersion(String version) {
        mVersion = version;
    }

    @Override
    public String getDirty() {
        return mDirty;
    }

    public void setDirty(String dirty) {
        mDirty = dirty;
    }

    @Override
    public boolean isDirty() {
        return "1".equals(mDirty);
    }

    @Override
    public int getBeanState() {
        return mBeanState;
    }

    @Override
    public void setBeanState(int beanState) {
        mBeanState = beanState;
    }

    @Override
    public boolean isRecycleState() {
        return mBeanState == -1;
    }

    @Override
    public long getRecycleTime() {
        return mRecycleTime;
    }

    @Override
    public void setRecycleTime(long time) {
        mRecycleTime = time;
    }

    @Override
    public boolean isEqualCompareBeanExist() {
        return mIsEqualCompareBeanExist;
    }

    public void setEqualCompareBeanExist(boolean isEqualCompareBeanExist) {
        mIsEqualCompareBeanExist = isEqualCompareBeanExist;
    }

    public boolean isFillFullData() {
        return mIsFillFullData;
    }

    public void setFillFullData(boolean isFillFullData) {
        mIsFillFullData = isFillFullData;
    }

    public SyncHelper.FillStatus getFillStatus() {
        return mFillStatus;
    }

    public void setFillStatus(SyncHelper.FillStatus fillStatus) {
        mFillStatus = fillStatus;
    }

    public int getVcardVersion() {
        return mVcardVersion;
    }

    public void setVcardVersion(int vcardVersion) {
        mVcardVersion = vcardVersion;
    }

    public String getAccountType() {
        return mAccountType;
    }

    public void setAccountType(String accountType) {
        mAccountType = accountType;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public void setAccountName(String accountName) {
        mAccountName = accountName;
    }

    public String getStarred() {
        return mStarred;
    }

    public void setStarred(String starred) {
        mStarred = starred;
    }

    public String getIsPrivate() {
        return mIsPrivate;
    }

    public void setIsPrivate(String isPrivate) {
        mIsPrivate = isPrivate;
    }

    public String getStarredOrder() {
        return mStarredOrder;
    }

    public void setStarredOrder(String starredOrder) {
        mStarredOrder = starredOrder;
    }

    public String getTimesContacted() {
        return mTimesContacted;
    }

    public void setTimesContacted(String timesContacted) {
        mTimesContacted = timesContacted;
    }

    public String getReservedField1() {
        return mReservedField1;
    }

    public void setReservedField1(String reservedField1) {
        mReservedField1 = reservedField1;
    }

    public String getReservedField2() {
        return mReservedField2;
    }

    public void setReservedField2(String reservedField2) {
        mReservedField2 = reservedField2;
    }

    public String getReservedField3() {
        return mReservedField3;
    }

    public void setReservedField3(String reservedField3) {
        mReservedField3 = reservedField3;
    }

    public String getNickName() {
        return mNickName;
    }

    public void setNickName(String nickName) {
        mNickName = nickName;
    }

    public String getNotes() {
        return mNotes;
    }

    public void setNotes(String notes) {
        mNotes = notes;
    }

    /**
     * @param key data2 given, data3 family, data4 prefix, data5 middle, data6 suffix, data7 to
     *            data9 phonetic given, middle and family
     */
    public String getStructuredNameByType(String key) {
        return mStructuredName.get(key);
    }

    public void setStructuredNameByType(String key, String value) {
        mStructuredName.put(key, value);
    }

    /**
     * @param key data1 company, data4 title
     */
    public String getOrganizationByType(String key) {
        return mOrganization.get(key);
    }

    public void setOrganizationByType(String key, String value) {
        mOrganization.put(key, value);
    }

    /**
     * The live list of values of one mimetype and type, null when there is none.
     */
    public ArrayList<String> getKindByType(String mimetype, int type) {
        Map<Integer, ArrayList<String>> types = mKinds.get(mimetype);
        return types == null ? null : types.get(type);
    }

    /**
     * Appends a value; null or empty values are not kept.
     */
    public void setKindByType(String mimetype, int type, String value) {
        if (StringUtil.isNullOrEmpty(value)) {
            return;
        }
        mKinds.computeIfAbsent(mimetype, key -> new TreeMap<>())
                .computeIfAbsent(type, key -> new ArrayList<>(4)).add(value);
    }

    /**
     * The live map from custom label to values of one mimetype, never null.
     */
    public HashMap<String, List<String>> getCustomEntry(String mimetype) {
        return mCustomEntries.computeIfAbsent(mimetype, key -> new HashMap<>(4));
    }

    public void setCustomEntry(String mimetype, String label, String value) {
        if (StringUtil.isNullOrEmpty(value)) {
            return;
        }
        getCustomEntry(mimetype).computeIfAbsent(label == null ? "" : label,
                key -> new ArrayList<>(4)).add(value);
    }

    /**
     * Addresses of type 1 home, 2 work or 3 other, each of seven parts in vCard ADR order: post
     * box, extended, street, city, region, post code, country. Null when there is none.
     */
    public ArrayList<String[]> getAddressByType(int type) {
        return mAddresses.get(type);
    }

    public void setAddressByType(int type, String[] parts) {
        if (StringUtil.isFieldEmpty(parts)) {
            return;
        }
        mAddresses.computeIfAbsent(type, key -> new ArrayList<>(2))
                .add(StringUtil.expendArray(parts, ADDRESS_PARTS));
    }

    public HashMap<String, List<String[]>> getCustomAddress() {
        return mCustomAddress;
    }

    public void setCustomAddress(String label, String[] parts) {
        if (StringUtil.isFieldEmpty(parts)) {
            return;
        }
        mCustomAddress.computeIfAbsent(label == null ? "" : label, key -> new ArrayList<>(2))
                .add(StringUtil.expendArray(parts, ADDRESS_PARTS));
    }

    /**
     * Voice box rows: number, label, data7, data8.
     */
    public List<String[]> getDeviceCustomList() {
        return mDeviceCustomList;
    }

    public void setDeviceCustom(String[] deviceCustom) {
        if (deviceCustom != null) {
            mDeviceCustomList.add(deviceCustom);
        }
    }

    public List<String> getGroupNameList() {
        return mGroupNameList;
    }

    public void setGroupName(String groupName) {
        if (!StringUtil.isNullOrEmpty(groupName)) {
            mGroupNameList.add(groupName);
        }
    }

    public List<HiCallDeviceModel> getHiCallDeviceList() {
        return mHiCallDeviceList;
    }

    public void addHiCallDevice(HiCallDeviceModel device) {
        if (mHiCallDeviceList == null) {
            mHiCallDeviceList = new ArrayList<>(2);
        }
        mHiCallDeviceList.add(device);
    }

    /**
     * The devices as one line of JSON, the value of X-HW-HICALL-DATA; null when there is none.
     */
    public String getHiCallDeviceFields() {
        if (mHiCallDeviceList == null || mHiCallDeviceList.isEmpty()) {
            return null;
        }
        JSONArray devices = new JSONArray();
        try {
            for (HiCallDeviceModel device : mHiCallDeviceList) {
                devices.put(new JSONObject()
                        .put("phoneNumber", device.getPhoneNumber())
                        .put("comId", device.getComId())
                        .put("deviceType", device.getDeviceType())
                        .put("isPrivate", device.isPrivate())
                        .put("deviceProfile", device.getDeviceProfile())
                        .put("isSameVibration", device.isSameVibration())
                        .put("ordinal", device.getOrdinal())
                        .put("normalizedNumber", device.getNormalizedNumber())
                        .put("displayName", device.getDisplayName())
                        .put("messageProfile", device.getMessageProfile())
                        .put("accountId", device.getAccountId())
                        .put("lastLoginTime", device.getLastLoginTime())
                        .put("insertTime", device.getInsertTime())
                        .put("deviceModel", device.getDeviceModel())
                        .put("nickName", device.getNickName())
                        .put("hiCallUserName", device.getHiCallUserName())
                        .put("deviceId", device.getDeviceId())
                        .put("deviceStatus", device.getDeviceStatus()));
            }
        } catch (JSONException e) {
            HwLog.e(TAG, "[getHiCallDeviceFields] JSONException");
        }
        return devices.toString();
    }

    /**
     * Adds the devices of an X-HW-HICALL-DATA value; text that is not such JSON adds none.
     */
    public void setHiCallDeviceFields(String fields) {
        try {
            JSONArray devices = new JSONArray(fields);
            for (int i = 0; i < devices.length(); i++) {
                JSONObject json = devices.getJSONObject(i);
                HiCallDeviceModel device = new HiCallDeviceModel();
                device.setPhoneNumber(json.optString("phoneNumber", null));
                device.setComId(json.optString("comId", null));
                device.setDeviceType(json.optInt("deviceType"));
                device.setPrivate(json.optBoolean("isPrivate"));
                device.setDeviceProfile(json.optLong("deviceProfile"));
                device.setSameVibration(json.optBoolean("isSameVibration"));
                device.setOrdinal(json.optInt("ordinal"));
                device.setNormalizedNumber(json.optString("normalizedNumber", null));
                device.setDisplayName(json.optString("displayName", null));
                device.setMessageProfile(json.optString("messageProfile", null));
                device.setAccountId(json.optString("accountId", null));
                device.setLastLoginTime(json.optLong("lastLoginTime"));
                device.setInsertTime(json.optLong("insertTime"));
                device.setDeviceModel(json.optString("deviceModel", null));
                device.setNickName(json.optString("nickName", null));
                device.setHiCallUserName(json.optString("hiCallUserName", null));
                device.setDeviceId(json.optString("deviceId", null));
                device.setDeviceStatus(json.optString("deviceStatus", null));
                addHiCallDevice(device);
            }
        } catch (JSONException e) {
            HwLog.w(TAG, "[setHiCallDeviceFields] not a device list");
        }
    }

    /**
     * The thumbnail (data15 of the photo row).
     */
    public byte[] getPhoto() {
        return mPhoto;
    }

    public void setPhoto(byte[] photo) {
        mPhoto = photo;
    }

    /**
     * The photo's sync file name (data10).
     */
    public String getPhotoFileName() {
        return mPhotoFileName;
    }

    public void setPhotoFileName(String photoFileName) {
        mPhotoFileName = photoFileName;
    }

    /**
     * The local photo file id (data14).
     */
    public String getLocalPhotoFileName() {
        return mLocalPhotoFileName;
    }

    public void setLocalPhotoFileName(String localPhotoFileName) {
        mLocalPhotoFileName = localPhotoFileName;
    }

    /**
     * The SHA-256 text of the business card image.
     */
    public String getCard() {
        return mCard;
    }

    public void setCard(String card) {
        mCard = card;
    }

    public String getCardFileName() {
        return mCardFileName;
    }

    public void setCardFileName(String cardFileName) {
        mCardFileName = cardFileName;
    }

    public String getLocalCardFileName() {
        return mLocalCardFileName;
    }

    public void setLocalCardFileName(String localCardFileName) {
        mLocalCardFileName = localCardFileName;
    }

    /**
     * The eight structured name parts, a missing part as "", so a contact read from the provider
     * and the same contact read from a card give the same key.
     */
    @Override
    public String getCombineName() {
        StringBuilder name = new StringBuilder();
        for (String key : NAME_KEYS) {
            String part = mStructuredName.get(key);
            name.append(part == null ? "" : part).append(';');
        }
        return name.toString();
    }

    public boolean isEmptyPhone() {
        Map<Integer, ArrayList<String>> phones = mKinds.get(MIMETYPE_PHONE);
        boolean hasTyped = phones != null && phones.values().stream().anyMatch(list -> !list.isEmpty());
        return !hasTyped && !hasValues(mCustomEntries.get(MIMETYPE_PHONE));
    }

    public boolean isComparedNameAndPhoneNumberEqual(RawContactBean another) {
        return another != null && getCombineName().equals(another.getCombineName())
                && phoneKey().equals(another.phoneKey());
    }

    /**
     * 0 when both carry the same contact content, whatever their ids and sync tags, file names,
     * usage counts, account and vCard version. Lists compare as sorted copies.
     */
    @Override
    public int compareTo(RawContactBean another) {
        return contentKey().compareTo(another.contentKey());
    }

    /**
     * True when another holds everything this contact's card carries except the UID.
     */
    public boolean compare(RawContactBean another) {
        return another != null && compareTo(another) == 0
                && extraKey().equals(another.extraKey());
    }

    /**
     * Shallow: the copy shares the value lists and maps.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    private String contentKey() {
        StringBuilder key = new StringBuilder(getCombineName());
        appendField(key, mNickName);
        appendField(key, mNotes);
        appendField(key, mOrganization.get("data1"));
        appendField(key, mOrganization.get("data4"));
        appendField(key, orZero(mStarred));
        appendField(key, orZero(mIsPrivate));
        for (Map.Entry<String, Map<Integer, ArrayList<String>>> kind : new TreeMap<>(mKinds).entrySet()) {
            for (Map.Entry<Integer, ArrayList<String>> type : kind.getValue().entrySet()) {
                if (!type.getValue().isEmpty()) {
                    appendField(key, kind.getKey() + "/" + type.getKey() + sorted(type.getValue()));
                }
            }
        }
        for (Map.Entry<String, HashMap<String, List<String>>> custom : new TreeMap<>(mCustomEntries).entrySet()) {
            for (Map.Entry<String, List<String>> label : new TreeMap<>(custom.getValue()).entrySet()) {
                if (!label.getValue().isEmpty()) {
                    appendField(key, custom.getKey() + "/" + label.getKey() + sorted(label.getValue()));
                }
            }
        }
        for (Map.Entry<Integer, ArrayList<String[]>> address : new TreeMap<>(mAddresses).entrySet()) {
            appendField(key, "adr/" + address.getKey() + sortedParts(address.getValue()));
        }
        for (Map.Entry<String, List<String[]>> address : new TreeMap<>(mCustomAddress).entrySet()) {
            appendField(key, "adr/" + address.getKey() + sortedParts(address.getValue()));
        }
        appendField(key, mPhoto == null ? null : Base64.encodeToString(mPhoto, Base64.NO_WRAP));
        appendField(key, mCard);
        return key.toString();
    }

    private String extraKey() {
        StringBuilder key = new StringBuilder();
        appendField(key, mStarredOrder);
        appendField(key, mTimesContacted);
        appendField(key, mReservedField1);
        appendField(key, mReservedField2);
        appendField(key, mReservedField3);
        appendField(key, mPhotoFileName);
        appendField(key, mCardFileName);
        appendField(key, mAccountType);
        appendField(key, mAccountName);
        appendField(key, getHiCallDeviceFields());
        return key.toString();
    }

    private String phoneKey() {
        List<String> numbers = new ArrayList<>();
        Map<Integer, ArrayList<String>> phones = mKinds.get(MIMETYPE_PHONE);
        if (phones != null) {
            phones.values().forEach(numbers::addAll);
        }
        HashMap<String, List<String>> custom = mCustomEntries.get(MIMETYPE_PHONE);
        if (custom != null) {
            custom.values().forEach(numbers::addAll);
        }
        return sorted(numbers);
    }

    private static boolean hasValues(Map<String, List<String>> entries) {
        return entries != null && entries.values().stream().anyMatch(list -> !list.isEmpty());
    }

    private static void appendField(StringBuilder key, String value) {
        key.append('\u0001').append(value == null ? "" : value);
    }

    private static String orZero(String flag) {
        return StringUtil.isNullOrEmpty(flag) ? "0" : flag;
    }

    private static String sorted(List<String> values) {
        List<String> copy = new ArrayList<>(values);
        Collections.sort(copy);
        return copy.toString();
    }

    private static String sortedParts(List<String[]> addresses) {
        List<String> joined = new ArrayList<>(addresses.size());
        for (String[] parts : addresses) {
            joined.add(String.join("\u0002", parts));
        }
        return sorted(joined);
    }
}
