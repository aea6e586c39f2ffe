/*
 * Stand-in for HarmonyOS interwork's device record: a device's id and type, as DeviceManager
 * reports them.
 */
package com.huawei.harmonyos.interwork;

public class DeviceInfo {
    public enum DeviceType {
        PHONE,
        WEARABLE
    }

    private final String mDeviceId;

    private final DeviceType mDeviceType;

    public DeviceInfo(String deviceId, DeviceType deviceType) {
        mDeviceId = deviceId;
        mDeviceType = deviceType;
    }

    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    public String getDeviceId() {
        return mDeviceId;
    }
}
