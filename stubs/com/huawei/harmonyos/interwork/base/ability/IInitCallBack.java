/*
 * Stand-in for HarmonyOS interwork's distributed environment callback.
 */
package com.huawei.harmonyos.interwork.base.ability;

public interface IInitCallBack {
    void onInitSuccess(String deviceId);

    void onInitFailure(String deviceId, int errorCode);
}
