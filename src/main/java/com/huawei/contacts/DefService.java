package com.huawei.contacts;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.syncbywatchkit.WatchKitManager;
import com.huawei.contacts.synctodevice.DdsSyncManager;
import com.huawei.contacts.synctodevice.utils.HandlerThreadUtil;

/**
 * The phone's service that a paired watch binds over the distributed link. Binding puts the phone
 * in DDS sync mode and starts its upload to the key-value store.
 */
public class DefService extends Service {
    private static final String TAG = "DefService";

    private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {
    };

    @Override
    public IBinder onBind(Intent intent) {
        HwLog.i(TAG, "paired device bound");
        final Context context = getApplicationContext();
        HandlerThreadUtil.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                WatchKitManager.getInstance(context).markSyncMode(1);
                DdsSyncManager.getInstance(context).init();
                HandlerThreadUtil.getInstance().sendQuitMessage();
            }
        });
        return mBinder;
    }
}
