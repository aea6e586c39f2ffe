/*
 * Runs a contact sync inside a foreground service. onCreate creates a silent notification channel
 * and goes foreground with an empty notification. A start request carrying a sync scene hands the
 * work to a ContactSyncJobWorker. When the worker finishes it calls finishJobService, which tells
 * the worker the service is going away and stops the service.
 */
package com.huawei.contacts.sync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.IntentHelper;

public class ContactSyncForeService extends Service
        implements ContactSyncJobWorker.FinishServiceCallback {
    private static final String TAG = "ContactSyncForeService";

    private ContactSyncJobWorker mWorker = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel id must match the one given to Notification.Builder below, or the
        // notification has no channel to post to.
        final String id = "SYNC_CHANNEL_ID";
        final String channelName = getString(R.string.contact_sync);
        NotificationChannel channel = new NotificationChannel(id, channelName,
                NotificationManager.IMPORTANCE_DEFAULT);
        // No sound and no vibration, so the status notification shown for each sync stays silent.
        channel.setSound(null, null);
        channel.enableVibration(false);
        NotificationManager notificationManager = null;
        Object serviceObj = getSystemService(Context.NOTIFICATION_SERVICE);
        // The type check skips channel creation if the service lookup yields null or another type,
        // but startForeground still runs.
        if (serviceObj instanceof NotificationManager) {
            notificationManager = (NotificationManager) serviceObj;
        }
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
        // Going foreground in onCreate puts the service in the foreground before any
        // onStartCommand work begins.
        startForeground(10000, new Notification.Builder(getApplicationContext(), id).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no scene, so the service stops right away and asks not to be
        // recreated.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // The default of -1 marks a missing scene extra, which the check below treats as no
        // request.
        int syncScene = IntentHelper.getIntExtra(
                intent, "FLAG_SYNC_SCENE", -1);
        boolean isRunning = ContactSyncJobScheduler.isSyncServiceRunning();
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "onStartJob. syncScene: " + syncScene + "; jobid = "
                    + "ContactSyncForeService" + "; + " + isRunning);
        }
        // A sync starts only with a scene extra and no running sync. Otherwise the service stops,
        // unless its own worker is still syncing.
        if (syncScene != -1 && !isRunning) {
            // A new worker replaces any earlier mWorker reference, and this service acts both as
            // its context and as its finish callback.
            mWorker = new ContactSyncJobWorker(this, this, -1);
            mWorker.startSyncJob(syncScene);
        } else if (mWorker == null) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, toString() + " " + "onDestroy" + ". ");
        }
        super.onDestroy();
    }

    // Called by the worker when the sync job is finished.
    @Override
    public void finishJobService() {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "finishJobService. "
                    + "ContactSyncForeService");
        }
        // The null check covers a finish arriving when no worker was created by this instance.
        if (mWorker != null) {
            mWorker.onServiceDestroyed();
        }
        stopSelf();
    }
}
