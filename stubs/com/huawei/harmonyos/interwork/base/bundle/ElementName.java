/*
 * Stand-in for HarmonyOS interwork's ability name: the device, bundle and ability it names.
 */
package com.huawei.harmonyos.interwork.base.bundle;

public class ElementName {
    private final String mDeviceId;

    private final String mAbilityName;

    public ElementName(String deviceId, String bundleName, String abilityName) {
        mDeviceId = deviceId;
        mAbilityName = abilityName;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getAbilityName() {
        return mAbilityName;
    }
}
