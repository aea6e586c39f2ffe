/*
 * Stand-in for HarmonyOS interwork's device record:
 * smallest compiling version, written for the cloud sync run (SqlHelper reaches DdsSyncManager through
 * ContactLocalBuilderEx and KvManagerSingleton); the device-sync issue owns it.
 */
package com.huawei.harmonyos.interwork;

public class DeviceInfo {
    public enum DeviceType {
        PHONE
    }

    public DeviceType getDeviceType() {
        return DeviceType.PHONE;
    }

    public String getDeviceId() {
        return "";
    }
}
