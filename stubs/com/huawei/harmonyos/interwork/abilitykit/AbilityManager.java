/*
 * Stand-in for HarmonyOS interwork's ability manager. An ability on the paired device (see
 * DeviceManager) is found and connects at once, handing back the link's binder; on any other
 * device there is none.
 */
package com.huawei.harmonyos.interwork.abilitykit;

import android.os.Binder;

import com.huawei.harmonyos.interwork.RemoteException;
import com.huawei.harmonyos.interwork.base.ability.IAbilityConnection;
import com.huawei.harmonyos.interwork.base.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AbilityManager {
    public static boolean connectAbility(Intent intent, IAbilityConnection connection) throws RemoteException {
        if (queryRemoteAbilityByIntent(intent).isEmpty()) {
            return false;
        }
        connection.onAbilityConnectDone(intent.getElement(), new Binder(), 0);
        return true;
    }

    public static List<Object> queryRemoteAbilityByIntent(Intent intent) {
        List<Object> abilities = new ArrayList<>();
        if (intent.getElement() != null && DeviceManager.isKnown(intent.getElement().getDeviceId())) {
            abilities.add(intent.getElement());
        }
        return abilities;
    }

    public static void disconnectAbility(IAbilityConnection connection) throws RemoteException {
    }
}
