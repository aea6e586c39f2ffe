/*
 * Exposes a bound interface for controlling contact sync. Clients can request a sync, read the
 * last success time and the last result code, and ask whether a sync is running. Status queries
 * read ConsistencyServiceHelper. A sync request is passed to ContactSyncJobScheduler only when no
 * sync is reported as running.
 */
package com.huawei.contacts.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.huawei.contacts.IContactsSync;
import com.huawei.contacts.sync.utils.ConsistencyServiceHelper;
import com.huawei.contacts.sync.utils.HwLog;

import java.lang.ref.WeakReference;

public class CloudConsistencyService extends Service {
    private static final String TAG = "CloudConsistencyService";

    private final IContactsSync.Stub mBinder = new IContactsSync.Stub() {
        @Override
        public void triggerSync(int syncScene) {
            HwLog.i(TAG, "triggerSync");
            // This calls the stub's own isSyncRunning, so a trigger that arrives during a running
            // sync is dropped instead of scheduling a second job.
            if (!isSyncRunning()) {
                ContactSyncJobScheduler.scheduleJob(
                        getContext(), 100, false, syncScene, -1);
            }
        }

        @Override
        public long getLastSuccessSyncTime() {
            HwLog.i(TAG, "getLastSuccessSyncTime");
            return ConsistencyServiceHelper.getSyncLastTime(getContext());
        }

        @Override
        public int getContactSyncResultCode() {
            HwLog.i(TAG, "getContactSyncResultCode");
            return ConsistencyServiceHelper.getResultCode();
        }

        @Override
        public boolean isSyncRunning() {
            HwLog.i(TAG, "isSyncRunning");
            return ConsistencyServiceHelper.getSyncStatus();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The weak reference is read right after it is built, while this service is still strongly
     * held, so the call yields this service as the Context.
     */
    private Context getContext() {
        WeakReference<Context> contextWr = new WeakReference<Context>(this);
        return contextWr.get();
    }
}
