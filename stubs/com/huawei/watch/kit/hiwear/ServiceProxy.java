/*
 * Stand-in for the wearable kit's ServiceProxy, the client of the wearable service: it reaches
 * the stand-in WearableService (this host has no wearable service app to bind) and forwards the
 * calls to it through IWearableService.
 */
package com.huawei.watch.kit.hiwear;

import android.content.Context;
import android.os.RemoteException;

import com.huawei.watch.kit.transfer.IWearableService;
import com.huawei.watch.kit.transfer.IWearableServiceFrameDataListener;

public class ServiceProxy {
    private static ServiceProxy sInstance;

    public static synchronized ServiceProxy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ServiceProxy();
        }
        return sInstance;
    }

    public void registerFrameListenerWithServiceId(IWearableServiceFrameDataListener listener, String packageName,
            int[] serviceIds) throws RemoteException {
        getService().registerFrameListenerWithServiceId(listener, packageName, serviceIds);
    }

    public void sendCompleteDataNoReply(byte[] data) throws RemoteException {
        getService().sendCompleteDataNoReply(data);
    }

    public int setTargetVersion(int versionCode) throws RemoteException {
        return getService().setTargetVersion(versionCode);
    }

    private IWearableService getService() {
        return IWearableService.Stub.asInterface(WearableService.getInstance());
    }
}
