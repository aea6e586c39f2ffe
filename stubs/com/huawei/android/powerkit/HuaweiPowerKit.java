/*
 * Stand-in for the PowerKit client SDK (the device's power-management service, which is not rebuilt
 * here): it connects at once, on the main thread as a service connection would, and grants every
 * resource request, keeping the granted resources per package until they are released.
 */
package com.huawei.android.powerkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HuaweiPowerKit {
    private static HuaweiPowerKit sInstance;

    private final Map<String, Set<Integer>> mGranted = new HashMap<>();

    public static synchronized HuaweiPowerKit getInstance(Context context, PowerKitConnection connection) {
        if (sInstance == null) {
            sInstance = new HuaweiPowerKit();
        }
        if (connection != null) {
            new Handler(Looper.getMainLooper()).post(connection::onServiceConnected);
        }
        return sInstance;
    }

    public synchronized boolean applyForResourceUse(String pkg, int resourceType, long durationMs, String reason)
            throws RemoteException {
        mGranted.computeIfAbsent(pkg, key -> new HashSet<>()).add(resourceType);
        return true;
    }

    public synchronized boolean unapplyForResourceUse(String pkg, int resourceType) throws RemoteException {
        Set<Integer> granted = mGranted.get(pkg);
        return granted != null && granted.remove(resourceType);
    }
}
