/*
 * Stand-in for HarmonyOS interwork's distributed environment callback:
 * smallest compiling version, written for the cloud sync run (SqlHelper reaches DdsSyncManager through
 * ContactLocalBuilderEx and KvManagerSingleton); the device-sync issue owns it.
 */
package com.huawei.harmonyos.interwork.base.ability;

public interface IInitCallBack {
    void onInitSuccess(String deviceId);

    void onInitFailure(String deviceId, int errorCode);
}
