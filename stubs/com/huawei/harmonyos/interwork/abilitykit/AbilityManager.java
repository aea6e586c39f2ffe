/*
 * Stand-in for HarmonyOS interwork's ability manager, with no remote ability:
 * smallest compiling version, written for the cloud sync run (SqlHelper reaches DdsSyncManager through
 * ContactLocalBuilderEx and KvManagerSingleton); the device-sync issue owns it.
 */
package com.huawei.harmonyos.interwork.abilitykit;

import com.huawei.harmonyos.interwork.RemoteException;
import com.huawei.harmonyos.interwork.base.ability.IAbilityConnection;
import com.huawei.harmonyos.interwork.base.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AbilityManager {
    public static boolean connectAbility(Intent intent, IAbilityConnection connection) throws RemoteException {
        return false;
    }

    public static List<Object> queryRemoteAbilityByIntent(Intent intent) {
        return new ArrayList<>();
    }

    public static void disconnectAbility(IAbilityConnection connection) throws RemoteException {
    }
}
