/*
 * Bound service whose binder lets other components set and read named sync switch states. A set
 * call is queued on a shared handler thread. There it mirrors the contacts switch into
 * `Settings.System`, makes sure the key-value store is initialised, and stores the status as a
 * string. It then starts device sync when the switch is on and the watch-kit mode is 1. A read
 * parses the stored string back, with -1 as the fallback.
 */
package com.huawei.contacts.sync;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;

import com.huawei.contacts.ISwitchStatusSync;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.StringUtil;
import com.huawei.contacts.syncbywatchkit.WatchKitManager;
import com.huawei.contacts.synctodevice.DdsSyncManager;
import com.huawei.contacts.synctodevice.KvManagerSingleton;
import com.huawei.contacts.synctodevice.utils.HandlerThreadUtil;

import java.lang.ref.WeakReference;

public class SwitchStatusSyncService extends Service {
    private final ISwitchStatusSync.Stub mBinder = new ISwitchStatusSync.Stub() {
        @Override
        public void setSwitchStatus(final String switchType, final int status) {
            // The work runs on the handler thread, so the binder call returns before anything is
            // stored, and a `getSwitchStatus` made right after may still see the old value.
            HandlerThreadUtil.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    HwLog.i("SwitchStatusSyncService", "switchType = " + switchType + " status = " + status);

                    putSwitchStatusToSystem(switchType, status);
                    // The store is initialised lazily on first use, so this must come before
                    // `insertData`.
                    if (!KvManagerSingleton.getInstance().isInit()) {
                        KvManagerSingleton.getInstance().init(getContext());
                    }
                    HandlerThreadUtil.getInstance().sendQuitMessage();
                    KvManagerSingleton.getInstance().insertData(switchType, String.valueOf(status));
                    int mode = WatchKitManager.getInstance(getApplicationContext()).getSyncMode();
                    // Device sync is started only when the status is 1 (on) and the watch-kit sync
                    // mode is 1; turning the switch off starts nothing here.
                    if (status == SYNC_STATUS_ON && mode == 1) {
                        DdsSyncManager.getInstance(getContext()).init();
                    }
                }
            });
        }

        @Override
        public int getSwitchStatus(String switchType) {
            // -1 is returned when nothing is stored, when the value is empty or when it is not an
            // integer.
            int status = DEFAULT_STATUS;
            String statusStr = KvManagerSingleton.getInstance().getData(switchType);
            try {
                if (TextUtils.isEmpty(statusStr)) {
                    return status;
                }
                status = Integer.parseInt(statusStr);
            } catch (NumberFormatException e) {
                HwLog.e("SwitchStatusSyncService", "Number format exception.");
            }
            return status;
        }
    };

    private static final int SYNC_STATUS_ON = 1;
    private static final int DEFAULT_STATUS = -1;

    private void putSwitchStatusToSystem(String switchType, int status) {
        HwLog.i("SwitchStatusSyncService", "put switchStatus to Settings.System is Enter");

        ContentResolver resolver = getContentResolver();
        if (resolver == null) {
            HwLog.e("SwitchStatusSyncService", "sync switchStatus resolver is null");
            return;
        }

        // Only the type "contactsSwitch" is copied into system settings; other types live only in
        // the key-value store.
        if (StringUtil.isNullOrEmpty(switchType) || !StringUtil.isEqualString(switchType,
                "contactsSwitch")) {
            return;
        }

        Settings.System.putInt(resolver, switchType, status);
        HwLog.i("SwitchStatusSyncService", "put switchStatus to Settings.System is End");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private Context getContext() {
        WeakReference<Context> weakReference = new WeakReference<Context>(this);
        return weakReference.get();
    }
}
