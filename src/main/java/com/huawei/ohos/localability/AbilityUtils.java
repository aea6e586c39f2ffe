/*
 * Connects to an ability by passing the context, intent and connection to
 * AbilityConnector.Holder.connect and returning its boolean unchanged.
 */
package com.huawei.ohos.localability;

import app.parcel.AbilityConnector;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public class AbilityUtils {
    public static boolean connectAbility(Context context, Intent intent, ServiceConnection serviceConnection) {
        return AbilityConnector.Holder.connect(context, intent, serviceConnection);
    }
}
