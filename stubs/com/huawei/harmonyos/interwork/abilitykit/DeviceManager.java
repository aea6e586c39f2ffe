/*
 * Stand-in for HarmonyOS interwork's device manager, with no remote device:
 * smallest compiling version, written for the cloud sync run (SqlHelper reaches DdsSyncManager through
 * ContactLocalBuilderEx and KvManagerSingleton); the device-sync issue owns it.
 */
package com.huawei.harmonyos.interwork.abilitykit;

import com.huawei.harmonyos.interwork.DeviceInfo;
import com.huawei.harmonyos.interwork.RemoteException;
import com.huawei.harmonyos.interwork.base.ability.IInitCallBack;

import java.util.ArrayList;
import java.util.List;

public class DeviceManager {
    public static List<DeviceInfo> getDeviceList(int flag) {
        return new ArrayList<>();
    }

    public static void initDistributedEnvironment(String deviceId, IInitCallBack callback) throws RemoteException {
        callback.onInitFailure(deviceId, -1);
    }

    public static void unInitDistributedEnvironment(String deviceId, IInitCallBack callback)
            throws RemoteException {
    }
}
