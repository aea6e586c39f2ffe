/*
 * Stand-in for HarmonyOS interwork's ability connection callback:
 * smallest compiling version, written for the cloud sync run (SqlHelper reaches DdsSyncManager through
 * ContactLocalBuilderEx and KvManagerSingleton); the device-sync issue owns it.
 */
package com.huawei.harmonyos.interwork.base.ability;

import android.os.IBinder;

import com.huawei.harmonyos.interwork.base.bundle.ElementName;

public interface IAbilityConnection {
    void onAbilityConnectDone(ElementName elementName, IBinder binder, int resultCode);

    void onAbilityDisconnectDone(ElementName elementName, int resultCode);
}
