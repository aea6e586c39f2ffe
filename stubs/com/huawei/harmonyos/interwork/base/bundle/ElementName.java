/*
 * Stand-in for HarmonyOS interwork's ability name:
 * smallest compiling version, written for the cloud sync run (SqlHelper reaches DdsSyncManager through
 * ContactLocalBuilderEx and KvManagerSingleton); the device-sync issue owns it.
 */
package com.huawei.harmonyos.interwork.base.bundle;

public class ElementName {
    private final String mAbilityName;

    public ElementName(String deviceId, String bundleName, String abilityName) {
        mAbilityName = abilityName;
    }

    public String getAbilityName() {
        return mAbilityName;
    }
}
