/*
 * Implements P2pClient by checking arguments on the caller's thread and then running each remote
 * call on a background task through Tasks.callInBackground. Each method therefore returns before
 * the ServiceProxy call runs. A RemoteException from either operation is only logged. The
 * constructor fills a table of required versions for each interface id. It then starts a
 * background call that reports target version 50001301 and stores the service's returned version
 * in a static field.
 */
package com.huawei.watch.kit.hiwear.p2p;

import android.content.Context;
import android.os.RemoteException;
import android.util.SparseArray;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.watch.kit.hiwear.HiWearException;
import com.huawei.watch.kit.hiwear.ServiceProxy;
import com.huawei.watch.kit.transfer.IWearableServiceFrameDataListener;
import com.huawei.watch.kit.utils.LocalHiLog;

import java.util.HashMap;
import java.util.Objects;

public class P2pClientProxy implements P2pClient {
    private static final String TAG = "P2pClientProxy";

    private Context mContext;

    private ServiceProxy mServiceProxy;

    private String mSrcPkgName;

    private SparseArray<Object> mCallbackArray = new SparseArray<>();

    private HashMap<Integer, Integer> mCallInterfaceVersion;

    private HashMap<Integer, Boolean> mFileTypeWifiP2pEnables;

    /**
     * Being static, this value is shared by every instance. It stays 0 until the background call
     * in setTargetVersion completes.
     */
    private static int sServiceSdkVersion;

    public P2pClientProxy(Context context) {
        mCallInterfaceVersion = new HashMap<>();
        mFileTypeWifiP2pEnables = new HashMap<>();
        mContext = Objects.requireNonNull(context);
        mServiceProxy = ServiceProxy.getInstance(mContext);
        mSrcPkgName = context.getPackageName();

        init();
        // The constructor neither waits for nor inspects the returned task, so it finishes before
        // the service version is known.
        setTargetVersion();
        LocalHiLog.debug(TAG, "P2pClient");
    }

    // Maps interface ids 0..4 to the API version they require
    private void init() {
        mCallInterfaceVersion.put(0, 50000305);
        mCallInterfaceVersion.put(1, 50000305);
        mCallInterfaceVersion.put(2, 50000305);
        mCallInterfaceVersion.put(3, 50000305);
        mCallInterfaceVersion.put(4, 50000305);
    }

    @Override
    public void registerFrameListenerWithServiceId(IWearableServiceFrameDataListener listener, String packageName,
                                                   int[] serviceIds)
            throws NullPointerException {
        // These checks run synchronously, so null arguments fail in the caller, unlike remote
        // errors, which happen later on the background thread.
        Objects.requireNonNull(listener, "registerListener listener couldn't be empty!");
        Objects.requireNonNull(packageName, "registerListener packageName couldn't be empty!");
        Objects.requireNonNull(serviceIds, "registerListener serviceId couldn't be empty!");
        // The returned task is dropped, and the lambda returns true even after a RemoteException,
        // so the result never signals failure.
        Tasks.callInBackground(() -> {
            try {
                mServiceProxy.registerFrameListenerWithServiceId(listener, packageName, serviceIds);
            } catch (RemoteException e) {
                LocalHiLog.warn(TAG, "call registerFrameListenerWithServiceId error!");
            }
            return true;
        });
    }

    @Override
    public void sendCompleteDataNoReply(byte[] data)
            throws NullPointerException {
        Objects.requireNonNull(data, "sendCompleteDataNoReply data couldn't be empty!");
        // As with registration, the caller gets no completion or error signal from this send.
        Tasks.callInBackground(() -> {
            try {
                mServiceProxy.sendCompleteDataNoReply(data);
            } catch (RemoteException e) {
                LocalHiLog.warn(TAG, "call sendCompleteDataNoReply error!");
            }
            return true;
        });
    }

    private Task<Boolean> setTargetVersion() {
        return Tasks.callInBackground(() -> {
            try {
                // Unlike the other two calls, a RemoteException here becomes a HiWearException,
                // which fails the returned task instead of only being logged.
                sServiceSdkVersion = mServiceProxy.setTargetVersion(50001301);
                LocalHiLog.info(TAG, "service sdk version result %{public}d", new Integer[]{sServiceSdkVersion});
            } catch (RemoteException e) {
                throw new HiWearException("The communication with the Wear Engine Service is abnormal.");
            }
            return true;
        });
    }
}
