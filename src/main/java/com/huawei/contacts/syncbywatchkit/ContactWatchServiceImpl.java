/*
 * Runs contact sync between this device and a paired peer as a JobService, using either a
 * WatchKitManager path or a DdsSyncManager path depending on a stored sync mode. onStartCommand
 * reads the pairing and force-sync extras to choose between two actions: reset the policy and
 * schedule job 10102, or only process stashed data. onStartJob then picks a manager on watch
 * devices. While sync runs, a PowerKit resource grant is held and renewed by a Timer.
 * finishJobService releases the grant, finishes and cancels the job and tears down; it is reached
 * through the FinishServiceCallback handed to the managers, or when Bluetooth goes off.
 * Device-protected preferences hold last_force_sync_time and key_dds_init_status, and a static
 * JobScheduler links scheduleJob to finishJobService.
 */
package com.huawei.contacts.syncbywatchkit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.provider.Settings;

import com.huawei.android.powerkit.HuaweiPowerKit;
import com.huawei.android.powerkit.PowerKitConnection;
import com.huawei.contacts.hwsdk.SystemPropertiesF;
import com.huawei.contacts.sync.R;
import com.huawei.contacts.sync.utils.CommonUtilMethods;
import com.huawei.contacts.sync.utils.ExceptionParser;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.IntentHelper;
import com.huawei.contacts.sync.utils.StringUtil;
import com.huawei.contacts.syncbywatchkit.utils.FileUtil;
import com.huawei.contacts.synctodevice.DdsSyncManager;
import com.huawei.contacts.synctodevice.KvManagerSingleton;
import com.huawei.harmonyos.interwork.abilitykit.DeviceManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts both as the PowerKit connection listener and as the callback the sync managers are given,
 * so power, job and manager events all converge on this one instance's fields.
 */
public class ContactWatchServiceImpl extends JobService implements
        PowerKitConnection, FinishServiceCallback {
    private static final String TAG = ContactWatchServiceImpl.class.getSimpleName();
    /**
     * Static so scheduleJob can set it without an instance; non-null means this process scheduled
     * job 10102, and finishJobService only finishes and cancels the job while it is set.
     */
    private static JobScheduler sJobScheduler = null;
    /**
     * Renews the PowerKit grant; applyForResourceUse replaces it because a cancelled Timer cannot
     * schedule again.
     */
    private Timer mTimer = new Timer();
    private HuaweiPowerKit mHuaweiPowerKit = null;
    /**
     * Set only by onServiceConnected; until then applyForResourceUse leaves the timer untouched.
     */
    private boolean mIsHuaweiPowerKitConnected = false;
    private String mMsgForPowerKit = null;
    /**
     * Saved in onStartJob so jobFinished can be called later from finishJobService.
     */
    private JobParameters mCachedJobParameters = null;
    private BtConnectStateReceiver mBtConnectStateReceiver = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Assigned at the end of onCreate; handleSyncStatus, judgeWhetherNeedHandleContactsFromStash
     * and chooseSyncPolicy read it and rely on onCreate having run first.
     */
    private SharedPreferences mSharedPreferences = null;

    @Override
    public void onCreate() {
        super.onCreate();
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "onCreate()");
        }
        // Besides creating the channel, this briefly enters and leaves the foreground.
        createNotificationChannel();
        boolean isRegister = WatchKitManager.getInstance(getApplicationContext())
                .getRegisterStatus();
        HwLog.i(TAG, "is register = " + isRegister);
        // The WatchKit client is initialised only when it is not already registered, so repeated
        // service creation does not re-init it.
        if (!isRegister) {
            WatchKitManager.getInstance(getApplicationContext()).initClient();
        }
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        registerBtConnectStateBroadcast();
        // Device-protected storage stays readable before the user unlocks the device, so sync
        // state survives direct boot.
        mSharedPreferences = createDeviceProtectedStorageContext().getSharedPreferences(
                "contact_sync_preference", Context.MODE_PRIVATE);
    }

    /**
     * service core start
     *
     * @param intent intent
     * @param flags flags
     * @param startId startId
     * @return start status
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "onStartCommand() enter");
        }
        createNotificationChannel();
        // Registration happens before the null check, so it runs even when the system restarts the
        // service without an intent.
        WatchKitManager.getInstance(getApplicationContext()).registerWearableClient();
        if (intent == null) {
            return START_NOT_STICKY;
        }
        int syncMode = WatchKitManager.getInstance(getApplicationContext()).getSyncMode();
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "syncMode = " + syncMode);
        }
        handleSyncStatus(intent, syncMode);
        return START_NOT_STICKY;
    }

    private void handleSyncStatus(Intent intent, int syncMode) {
        // Status codes from getCurrentSyncStatus: 0 first pairing or no mode chosen yet, 2
        // resynchronize, 3 refresh, -1 nothing requested.
        int status = getCurrentSyncStatus(intent, syncMode);
        HwLog.i(TAG, "handleSyncStatus# status: " + status);
        boolean startSync = false;
        boolean isForcedSync = false;
        switch (status) {
            case 0:
            case 2:
                startSync = true;
                break;
            // Refresh only counts as forced in mode 1; with mode 0 a refresh just handles stashed
            // vCard files.
            case 3:
                isForcedSync = syncMode == 1;
                break;
            default:
                HwLog.i(TAG, "current status no need do anything.");
                break;
        }
        // Full restart path: reset the policy, drop the KV store in mode 1, stamp the force time,
        // then schedule the job.
        if (startSync) {
            WatchKitManager.getInstance(getApplicationContext()).resetPolicy();
            if (syncMode == 1) {
                KvManagerSingleton.getInstance().destroy();
            }
            // Because this stamp is non-zero afterwards, a later non-forced start in mode 1 skips
            // DdsSyncManager.forceSync in the stash handler.
            mSharedPreferences.edit()
                    .putLong("last_force_sync_time", System.currentTimeMillis()).apply();
            scheduleJob(getApplicationContext());
        } else {
            HwLog.i(TAG, "no need start job service just handle stash data, force: "
                    + isForcedSync);
            judgeWhetherNeedHandleContactsFromStash(syncMode, isForcedSync);
        }
        // PowerKit is applied on both branches, so even stash-only handling holds the resource
        // grant.
        checkAndSetPowerKit();
    }

    private int getCurrentSyncStatus(Intent intent, int syncMode) {
        String pairingType = intent.getStringExtra("pairing_type");
        boolean isFirstPaired = StringUtil.isEqualString(pairingType, "first_paired");
        // First pairing wins over any force_sync_type extra; mode -1 means no policy chosen yet,
        // which onStartJob resolves through chooseSyncPolicy.
        if (isFirstPaired || syncMode == -1) {
            return 0;
        }
        String forceSyncType = intent.getStringExtra("force_sync_type");
        // Calling equals on the literal keeps a missing extra from throwing; null simply falls
        // through to -1.
        if ("resynchronize".equals(forceSyncType)) {
            return 2;
        } else if ("refresh".equals(forceSyncType)) {
            return 3;
        }
        return -1;
    }

    private void judgeWhetherNeedHandleContactsFromStash(int syncMode, boolean isForcedSync) {
        switch (syncMode) {
            case 0:
                if (FileUtil.needHandleReceivedVcardFiles()) {
                    HwLog.i(TAG, "need handle received vCard files.");
                    WatchKitManager.getInstance(getApplicationContext())
                            .handleStashedVcardFiles();
                } else {
                    HwLog.i(TAG, "no need handle received vCard files.");
                }
                break;
            case 1:
                // A value of 0 means no force time was ever stored.
                long lastForceSyncTime = mSharedPreferences.getLong(
                        "last_force_sync_time", 0);
                // Example: stored time 0 with no refresh still forces a DDS sync; stored time set
                // and no refresh does nothing.
                if (lastForceSyncTime == 0 || isForcedSync) {
                    DdsSyncManager ddsSyncManager = DdsSyncManager.getInstance(
                            getApplicationContext());
                    // The callback is set before forceSync so the manager can report back to this
                    // service.
                    ddsSyncManager.setCallBack(this);
                    ddsSyncManager.forceSync();
                }
                break;
            default:
                HwLog.i(TAG, "current sync mode no need handle anything.");
                break;
        }
    }

    private void createNotificationChannel() {
        String channelName = getString(R.string.contact_sync);
        NotificationChannel channel = new NotificationChannel(
                "SYNC_CHANNEL_ID", channelName, NotificationManager.IMPORTANCE_NONE);
        channel.setSound(null, null);
        channel.enableVibration(false);
        Object service = getSystemService(Context.NOTIFICATION_SERVICE);
        if (!(service instanceof NotificationManager)) {
            HwLog.w(TAG, "get notification manager fail.");
            return;
        }
        NotificationManager notificationManager = (NotificationManager) service;
        // Creating a channel that already exists updates it, so calling this on every start is
        // harmless.
        notificationManager.createNotificationChannel(channel);

        // briefly enter the foreground, then leave it again
        Notification notification = new Notification.Builder(
                getApplicationContext(), "SYNC_CHANNEL_ID").build();
        startForeground(10001, notification);
        // Passing true also removes the notification, so nothing stays on screen.
        stopForeground(true);
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // Returning false tells JobScheduler no work continues for this job.
        if (jobParameters == null) {
            HwLog.w(TAG, "[onStartJob] jobParameters is null");
            return false;
        }
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "onStartJob");
        }
        // Stored before the Bluetooth and job-id checks, so parameters of a refused job are cached
        // too.
        mCachedJobParameters = jobParameters;
        int jobId = jobParameters.getJobId();
        // A null adapter skips this check, so devices without Bluetooth still reach the sync
        // choice.
        if (mBluetoothAdapter != null &&
                (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF
                        || mBluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF)) {
            HwLog.i(TAG, "bluetooth not on, not start job service");
            return false;
        }
        int syncMode = WatchKitManager.getInstance(getApplicationContext()).getSyncMode();
        HwLog.i(TAG, "current job id: " + jobId + ", sync mode: " + syncMode);
        // Returning true keeps the job running until jobFinished is called in finishJobService; in
        // mode 1 it returns true without starting a manager here.
        if (jobId == 10102 && SystemPropertiesF.IS_WATCH_DEVICE) {
            if (syncMode == -1) {
                chooseSyncPolicy(getApplicationContext());
            } else if (syncMode == 0) {
                useWatchKitManager();
            } else {
                HwLog.i(TAG, "do nothing");
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "onStopJob");
        }
        // Only the DDS path holds a connection to drop; returning false asks JobScheduler not to
        // reschedule.
        if (WatchKitManager.getInstance(getApplicationContext()).getSyncMode() == 1) {
            DdsSyncManager.getInstance(getApplicationContext()).disConnectDef();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "onDestroy()");
        }
        // The Timer and grant are released before the Bluetooth receiver is unregistered.
        releasePowerKit();
        stopForeground(true);
        unRegisterBtConnectStateBroadcast();
    }

    @Override
    public void onServiceConnected() {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "onServiceConnected");
        }
        // Getting a PowerKit instance connects asynchronously; applying here covers the wait
        // logged by checkAndSetPowerKit.
        mIsHuaweiPowerKitConnected = true;
        checkAndSetPowerKit();
    }

    @Override
    public void onServiceDisconnected() {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "onServiceDisconnected");
        }
        // Renewals stop and the kit is cleared, so the next checkAndSetPowerKit obtains a fresh
        // instance.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mIsHuaweiPowerKitConnected = false;
        mHuaweiPowerKit = null;
    }

    @Override
    public void finishJobService() {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "finishJobService");
        }
        // Releasing first stops grant renewals before the job ends.
        releasePowerKit();
        if (sJobScheduler != null) {
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "Cancel job service.");
            }
            if (mCachedJobParameters != null) {
                // false means the finished job is not rescheduled.
                jobFinished(mCachedJobParameters, false);
                mCachedJobParameters = null;
            }
            // Also removes any still-pending job 10102, then clears the scheduler so a second call
            // skips this block.
            sJobScheduler.cancel(10102);
            sJobScheduler = null;
        }
        // Runs the same teardown as the system would; if the earlier release succeeded, the kit is
        // already null and the second release only logs.
        onDestroy();
    }

    @Override
    public void unApplyForResourceUse() {
        // Giving up the resource is handled as a full finish of the job.
        finishJobService();
    }

    private void checkAndSetPowerKit() {
        // The same reason string is sent with every renewal.
        mMsgForPowerKit = "sync.merge";

        try {
            // Three states: no kit yet, so create one with this as the connection and try to
            // apply; connected, so apply again and restart the timer; created but unconnected, so
            // wait for onServiceConnected.
            if (null == mHuaweiPowerKit) {
                mHuaweiPowerKit = HuaweiPowerKit.getInstance(this, this);
                this.applyForResourceUse();
            } else if (mIsHuaweiPowerKitConnected) {
                this.applyForResourceUse();
            } else {
                HwLog.w(TAG, "Waiting for init and apply.");
            }
        } catch (SecurityException e) {
            HwLog.e(TAG, ExceptionParser.getExceptionTag("SecurityException"));
        }
    }

    private void applyForResourceUse() {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "applyForResourceUse. " + (mHuaweiPowerKit == null) + "/"
                    + mIsHuaweiPowerKitConnected + "." + mMsgForPowerKit);
        }
        // Called before the kit exists, or while it is not yet connected, this does nothing;
        // onServiceConnected retries.
        if (null == mHuaweiPowerKit) {
            return;
        }
        if (mIsHuaweiPowerKitConnected) {
            // A cancelled Timer cannot be reused, so every application gets a new one. That Timer
            // replaces the field, once the earlier one is cancelled.
            mTimer.cancel();
            mTimer = new Timer();
            // Runs at once, then every 1500 * 1000 ms = 1,500,000 ms (25 minutes), inside the
            // 30-minute grant below, so each renewal comes before the previous grant runs out.
            mTimer.schedule(new PowerKitTask(mHuaweiPowerKit, mMsgForPowerKit), 0, 1500 * 1000);
        }
    }

    /**
     * Static so PowerKitTask can run it on the Timer thread without holding the service.
     */
    private static void applyForResourceUseImp(HuaweiPowerKit huaweiPowerKit, String msg) {
        try {
            // Grant length is 30 * 60 * 1000 = 1,800,000 ms; the package name and 65535 must match
            // those passed to unapplyForResourceUse in releasePowerKit.
            boolean result = huaweiPowerKit.applyForResourceUse(
                    "com.huawei.contacts.sync",
                    65535,
                    30 * 60 * 1000,
                    msg);
            if (result) {
                HwLog.w(TAG, "applyForResourceUse ok. " + msg);
            } else {
                HwLog.e(TAG, "applyForResourceUse failed (false). "
                        + " " + msg);
            }
        } catch (RemoteException e) {
            HwLog.e(TAG, "applyForResourceUse failed (RemoteError). "
                    + huaweiPowerKit);
        }
    }

    private void releasePowerKit() {
        // The timer is cancelled first so no renewal fires after the unapply.
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (null != mHuaweiPowerKit) {
            try {
                mHuaweiPowerKit.unapplyForResourceUse(
                        "com.huawei.contacts.sync", 65535);
                // Cleared only on success; after a RemoteException the kit stays set and remains
                // in use.
                mHuaweiPowerKit = null;
                if (HwLog.IS_HWFLOW) {
                    HwLog.i(TAG, "unapplyForResourceUse ok.");
                }
            } catch (RemoteException e) {
                HwLog.e(TAG, "unapplyForResourceUse failed.(RemoteError)");
            }
        } else {
            HwLog.e(TAG, "unapplyForResourceUse failed.(mHuaweiPowerKit is null)");
        }
    }

    /**
     * A null context makes this a no-op and leaves sJobScheduler unchanged.
     */
    public static void scheduleJob(Context context) {
        if (context == null) {
            return;
        }
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "scheduleJob");
        }
        // Scheduling with the fixed id 10102 replaces any pending job with that id instead of
        // adding a second one.
        JobInfo.Builder builder = new JobInfo.Builder(10102,
                new ComponentName(context, ContactWatchServiceImpl.class));
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // The job may start 10 s after scheduling and must start by 30 s, and needs any network; a
        // retry backs off linearly from 5 s.
        builder.setMinimumLatency(10000L);
        builder.setOverrideDeadline(30000L);
        builder.setBackoffCriteria(5000L,
                JobInfo.BACKOFF_POLICY_LINEAR);
        Object service = context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // sJobScheduler is set only when the system service is obtained, which is what later
        // enables cancellation.
        if (service instanceof JobScheduler) {
            sJobScheduler = (JobScheduler) service;
            sJobScheduler.schedule(builder.build());
        }
    }

    private void chooseSyncPolicy(Context context) {
        if (!SystemPropertiesF.IS_WATCH_DEVICE) {
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "running on phone, start dds service");
            }
            return;
        }
        // If the setting is missing the version stays 0, which fails the > 25 test and selects
        // WatchKit.
        int emuiVersion = 0;
        try {
            emuiVersion = Settings.System.getInt(context.getContentResolver(),
                    "hw_handset_emui_version");
        } catch (Settings.SettingNotFoundException e) {
            HwLog.w(TAG, "get handset version fail");
        }
        String[] permissions = new String[]{"huawei.permission.GET_DISTRIBUTED_DEVICE_INFO"};
        boolean hasPermission = CommonUtilMethods.hasPermissions(context, permissions);
        int ddsInitStatus = mSharedPreferences.getInt("key_dds_init_status", 0);
        // Once DDS init is marked 1, WatchKit is used without checking version, permission or
        // devices.
        if (ddsInitStatus == 1) {
            useWatchKitManager();
            return;
        }
        List deviceInfos = DeviceManager.getDeviceList(1);
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "EMUI Level:" + emuiVersion
                    + ", def permission : " + hasPermission + ", device online : "
                    + deviceInfos.size() + ", ddsInitStatus : " + ddsInitStatus);
        }
        // All three must hold for DDS: version above 25, the permission, and a non-empty device
        // list. Example: version 27 with the permission but no listed devices uses WatchKit.
        if (emuiVersion > 25 && hasPermission &&
                deviceInfos.size() > 0) {
            useDdsSyncManager();
        } else {
            useWatchKitManager();
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "use watch kit sync data");
            }
        }
    }

    private void useDdsSyncManager() {
        DdsSyncManager ddsSyncManager = DdsSyncManager.getInstance(getApplicationContext());
        // The callback is set before onCreate so the manager can report back as soon as it starts.
        ddsSyncManager.setCallBack(this);
        ddsSyncManager.onCreate();
    }

    private void useWatchKitManager() {
        WatchKitManager.getInstance(getApplicationContext()).onCreate();
        WatchKitManager.getInstance(getApplicationContext()).setCallBack(this);
    }

    private void registerBtConnectStateBroadcast() {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "register bluetooth state broadcast.");
        }
        // The null check prevents double registration across repeated calls.
        if (mBtConnectStateReceiver == null) {
            mBtConnectStateReceiver = new BtConnectStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            registerReceiver(mBtConnectStateReceiver, filter);
        }
    }

    private void unRegisterBtConnectStateBroadcast() {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "unRegister bluetooth state broadcast.");
        }
        if (mBtConnectStateReceiver != null) {
            try {
                unregisterReceiver(mBtConnectStateReceiver);
            } catch (IllegalArgumentException e) {
                HwLog.e(TAG, "unregister Receiver failed.");
            }
            mBtConnectStateReceiver = null;
        }
    }

    /**
     * Ends sync as soon as Bluetooth turns off, since onStartJob refuses to run in that state.
     */
    private class BtConnectStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                HwLog.i(TAG, "BtConnectStateReceiver intent is null");
                return;
            }
            String action = intent.getAction();
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "onReceive action = " + action);
            }
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra yields 0, which is neither off state, so nothing happens.
                int state = IntentHelper.getIntExtra(intent, BluetoothAdapter.EXTRA_STATE, 0);
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                    finishJobService();
                }
            } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                // For airplane mode, the adapter's current state is read instead of the
                // broadcast's extras.
                if (mBluetoothAdapter == null) {
                    return;
                }
                if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF ||
                        mBluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF) {
                    finishJobService();
                }
            } else {
                HwLog.i(TAG, "receive action do nothing");
            }

        }
    }

    /**
     * PowerKitTask
     */
    public static class PowerKitTask extends TimerTask {
        private HuaweiPowerKit mHuaweiPowerKit;
        private String mMsgForPowerKit;

        /**
         * Holds the kit and message captured at scheduling, so a task keeps them after the service
         * clears its field.
         */
        PowerKitTask(HuaweiPowerKit huaweiPowerKit, String msgForPowerKit) {
            this.mHuaweiPowerKit = huaweiPowerKit;
            this.mMsgForPowerKit = msgForPowerKit;
        }

        @Override
        public void run() {
            // Runs on the Timer thread once per period until the Timer is cancelled.
            applyForResourceUseImp(mHuaweiPowerKit, mMsgForPowerKit);
        }
    }
}
