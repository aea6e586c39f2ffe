/*
 * Holds the data for one HiCall device entry as a mutable bean: a default constructor plus one
 * getter and one setter per field, with no validation, conversion or derived values. Callers fill
 * it field by field and read the same values back unchanged. It overrides neither equals nor
 * hashCode, so two instances with equal fields still compare as different objects. It has no
 * synchronization, so sharing one instance across threads needs outside locking.
 */
package com.huawei.contacts.sync.hicall;

/**
 * HiCall device model class.
 *
 */
public class HiCallDeviceModel {
    /**
     * Explicitly null, which matches the default every other reference field gets; numeric fields
     * start at 0 and booleans at false until a setter runs.
     */
    private String comId = null;

    /**
     * Boolean fields keep the is-prefix in their names, so their accessors are
     * isPrivate/setPrivate and isSameVibration/setSameVibration rather than repeating the prefix.
     */
    private boolean isPrivate;

    private String phoneNumber;

    private String accountId;

    private int deviceType;

    private boolean isSameVibration;

    /**
     * Held as a long, unlike the String messageProfile; the setter does no range check, so any
     * long value, negative included, is stored and returned as given.
     */
    private long deviceProfile;

    private String normalizedNumber;

    private int ordinal;

    private String nickName;

    private String displayName;

    private String hiCallUserName;

    private String deviceId;

    private String messageProfile;

    /**
     * Both time fields are plain longs with no unit handling here; whatever the caller stores is
     * what the getters return.
     */
    private long lastLoginTime;

    private long insertTime;

    private String deviceModel;

    private String deviceStatus;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getComId() {
        return comId;
    }

    public void setComId(String comId) {
        this.comId = comId;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    /**
     * The parameter is named aPrivate so it does not shadow the field, which lets the assignment
     * work without a this qualifier.
     */
    public void setPrivate(boolean aPrivate) {
        isPrivate = aPrivate;
    }

    public long getDeviceProfile() {
        return deviceProfile;
    }

    public void setDeviceProfile(long deviceProfile) {
        this.deviceProfile = deviceProfile;
    }

    public boolean isSameVibration() {
        return isSameVibration;
    }

    public void setSameVibration(boolean sameVibration) {
        isSameVibration = sameVibration;
    }

    public String getNormalizedNumber() {
        return normalizedNumber;
    }

    public void setNormalizedNumber(String normalizedNumber) {
        this.normalizedNumber = normalizedNumber;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getMessageProfile() {
        return messageProfile;
    }

    public void setMessageProfile(String messageProfile) {
        this.messageProfile = messageProfile;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public long getInsertTime() {
        return insertTime;
    }

    public void setInsertTime(long insertTime) {
        this.insertTime = insertTime;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceStatus(String deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public String getDeviceStatus() {
        return deviceStatus;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getHiCallUserName() {
        return hiCallUserName;
    }

    public void setHiCallUserName(String hiCallUserName) {
        this.hiCallUserName = hiCallUserName;
    }
}
