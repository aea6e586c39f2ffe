/*
 * Reacts to the APP_START broadcast by starting the key-value store, but only when WatchKitManager
 * reports sync mode 1. In any other mode it destroys the KvManagerSingleton and returns.
 */
package com.huawei.contacts.synctodevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.syncbywatchkit.WatchKitManager;
import com.huawei.contacts.synctodevice.utils.HandlerThreadUtil;

/**
 * 接收dds自启动广播，在提供方尚未被拉起的时候唤起提供方
 */
public class DdsBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "AppStartBroadcast";

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (context == null || intent == null) {
            HwLog.w(TAG, "context or intent is null.");
            return;
        }
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "restart contactsSync by Dds");
        }
        // Broadcasts with other actions are logged above and then ignored.
        if ("com.huawei.hwddmp.action.APP_START".equals(intent.getAction())) {
            // 1 表示 dds 同步方式
            if (WatchKitManager.getInstance(context).getSyncMode() != 1) {
                HwLog.w(TAG, "current sync mode not dds, don't handle onchange callback.");
                KvManagerSingleton.getInstance().destroy();
                return;
            }
            // Init and markSyncMode run off the main thread on the HandlerThreadUtil thread, which
            // is sent a quit message after both calls return.
            HandlerThreadUtil.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    KvManagerSingleton.getInstance().init(context);
                    WatchKitManager.getInstance(context).markSyncMode(
                            1);
                    HandlerThreadUtil.getInstance().sendQuitMessage();
                }
            });
        }
    }
}
