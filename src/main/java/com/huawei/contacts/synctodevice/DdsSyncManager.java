/*
 * Sets up contact-related data sync between a phone and a watch through a key-value store, and
 * serializes its background work on one dedicated HandlerThread. On a phone, init() registers five
 * content-triggered JobScheduler jobs (contacts, call log, profile, contact config, HiCall status)
 * and, on the first run only, queues the same five job ids for immediate local work. On a watch
 * whose sync mode is -1, it finds the single paired phone and initializes the distributed
 * environment. Success then connects a remote ability, marks sync mode 1 and pulls data; a failed
 * connect resets preferences and reschedules the watch job. The singleton shares the device id and
 * the connection flag between these steps, and onCreate expects setCallBack to have supplied the
 * finish callback first.
 */
package com.huawei.contacts.synctodevice;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.huawei.contacts.IRemoteService;
import com.huawei.contacts.hwsdk.SystemPropertiesF;
import com.huawei.contacts.sync.DataHelper;
import com.huawei.contacts.sync.hicall.HiCallUtils;
import com.huawei.contacts.sync.utils.CommonUtilMethods;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.SyncHelper;
import com.huawei.contacts.syncbywatchkit.ContactWatchServiceImpl;
import com.huawei.contacts.syncbywatchkit.FinishServiceCallback;
import com.huawei.contacts.syncbywatchkit.WatchKitManager;
import com.huawei.contacts.syncbywatchkit.utils.FileUtil;
import com.huawei.harmonyos.interwork.DeviceInfo;
import com.huawei.harmonyos.interwork.RemoteException;
import com.huawei.harmonyos.interwork.abilitykit.AbilityManager;
import com.huawei.harmonyos.interwork.abilitykit.DeviceManager;
import com.huawei.harmonyos.interwork.base.ability.IAbilityConnection;
import com.huawei.harmonyos.interwork.base.ability.IInitCallBack;
import com.huawei.harmonyos.interwork.base.bundle.ElementName;

import java.util.List;

public class DdsSyncManager {

    private static final String TAG = "DdsSyncJobScheduler";

    private static final Object STATUS_LOCK = new Object();

    private final Context mContext;

    private static int sContactSyncStatus = 0;

    private static int sCallLogSyncStatus = 0;

    /**
     * Runs on mHandlerThread, so onCreate work and debounced force syncs run one at a time, in the
     * order they were posted.
     */
    private Handler mWorkHandler;

    /**
     * The same instance is passed to both initDistributedEnvironment and
     * unInitDistributedEnvironment, so the uninit call refers to the callback that was registered.
     */
    private MyInitCallback myInitCallback = new MyInitCallback();

    /**
     * A single connection object is kept so that disConnectDef can pass the same instance that
     * connectAbility used.
     */
    private MyAbilityConnection mMyConnection = new MyAbilityConnection();

    /**
     * Set only when exactly one device is listed and it is a phone; otherwise it keeps its
     * previous value.
     */
    private String mDeviceId = null;

    /**
     * True only after onInitSuccess has got a non-throwing connectAbility call; disConnectDef
     * checks it before uninitializing.
     */
    private boolean isConnectSuccess = false;

    private FinishServiceCallback mFinishServiceCallback;

    /**
     * volatile so that the double-checked locking in getInstance never exposes a partly
     * constructed instance to another thread.
     */
    private volatile static DdsSyncManager instance = null;

    /**
     * Message code for the debounced force sync posted by forceSync.
     */
    private static final int FORCE_SYNC = 1000;

    private HandlerThread mHandlerThread;

    /**
     * Static binder proxy, set when the remote ability connects and cleared when it disconnects;
     * disConnectDef treats null as nothing to release.
     */
    private static IRemoteService defService = null;

    private DdsSyncManager() {
        this(null);
    }

    private DdsSyncManager(Context context) {
        this.mContext = context;
        mHandlerThread = new HandlerThread("DdsSyncJobScheduler");
        mHandlerThread.start();
        // The handler is bound to the worker thread's looper, so handleMessage never runs on the
        // caller's thread.
        mWorkHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg == null) {
                    return;
                }
                if (msg.what == FORCE_SYNC) {
                    // The pull from remote runs first, and its completion time is written
                    // afterwards.
                    KvManagerSingleton.getInstance().forceSyncFromRemote(true);
                    // Device-protected storage stays readable before the user unlocks the device,
                    // so the timestamp can be read during direct boot as well.
                    mContext.createDeviceProtectedStorageContext()
                            .getSharedPreferences("contact_sync_preference", Context.MODE_PRIVATE)
                            .edit()
                            .putLong("last_force_sync_time",
                                    System.currentTimeMillis())
                            .apply();
                    // Null-checked because forceSync can be called before any callback has been
                    // set.
                    if (mFinishServiceCallback != null) {
                        mFinishServiceCallback.finishJobService();
                    }
                }
            }
        };
    }

    /**
     * The context is used only by the first call that creates the instance; contexts passed on
     * later calls are ignored.
     */
    public static DdsSyncManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DdsSyncManager.class) {
                if (instance == null) {
                    instance = new DdsSyncManager(context);
                }
            }
        }
        return instance;
    }

    public void init() {
        // Guards against re-initializing the shared KV manager when init() runs more than once.
        if (!KvManagerSingleton.getInstance().isInit()) {
            KvManagerSingleton.getInstance().init(mContext);
        }
        int syncMode = WatchKitManager.getInstance(mContext).getSyncMode();
        // On a watch, -1 means no sync mode has been recorded yet. Once onInitSuccess marks mode
        // 1, later init() calls on the watch fall through to the doNothing branch.
        if (SystemPropertiesF.IS_WATCH_DEVICE && syncMode == -1) {
            KvManagerSingleton.getInstance().refreshKvDb();
            callRemoteSyncService(mContext);
        } else if (!SystemPropertiesF.IS_WATCH_DEVICE) {
            // A last sync time of 0 means this phone has never synced, so the KV database is
            // refreshed before any job can fire.
            if (SyncHelper.getDdsSyncLastTime(mContext) == 0) {
                KvManagerSingleton.getInstance().refreshKvDb();
            }
            scheduleJob(mContext);
            // Jobs are scheduled before the first-sync work is queued. The flag is cleared only
            // after all five ids are enqueued, so later init() calls schedule jobs but do not
            // repeat the initial push.
            if (SyncHelper.isDdsFirstSync(mContext)) {
                syncDateFirst(mContext);
                SyncHelper.markDdsSyncFirstTime(mContext, false);
            }
        } else {
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "doNothing");
            }
        }
    }

    public void onCreate() {
        // Posting to the worker thread keeps file deletion, the database wipe and init() off the
        // caller's thread, in a fixed order. The finish callback is called after init() returns,
        // which can be before asynchronous callbacks such as onInitSuccess arrive.
        mWorkHandler.post(() -> {
            // clear vCard stash and contacts database
            if (SystemPropertiesF.IS_WATCH_DEVICE) {
                if (HwLog.IS_HWFLOW) {
                    HwLog.i(TAG, "delete all received vCard files for initialize.");
                }
                // On a watch, stashed vCards and all local contacts are removed before init() so
                // the contact list is rebuilt from the paired phone.
                FileUtil.clearOldStashedVcardFiles();
                if (HwLog.IS_HWFLOW) {
                    HwLog.i(TAG, "delete all contacts for initialize.");
                }
                new DataHelper(mContext).deleteAllContacts();
                HwLog.i(TAG, "clear Old Paired Device Contacts finish.");
            }
            init();
            mFinishServiceCallback.finishJobService();
        });
    }

    public void setCallBack(FinishServiceCallback callback) {
        this.mFinishServiceCallback = callback;
    }

    /**
     * Returns early on a null context because each schedule method calls context.getSystemService.
     * The five jobs share DataChangeJobService and differ only by job id and watched URI.
     */
    public static void scheduleJob(Context context) {
        if (context == null) {
            HwLog.w(TAG, "[scheduleJob] context is null.");
            return;
        }
        scheduleContactSyncJob(context);
        scheduleCallLogSyncJob(context);
        scheduleProfileSyncJob(context);
        scheduleHiCallStatusSyncJob(context);
        scheduleContactConfigSyncJob(context);
    }

    /**
     * The job ids match those of the schedule methods: 10011 contacts, 10012 call log, 10013
     * profile, 10014 contact config, 10015 HiCall status. This lets the worker handle each data
     * type without waiting for a content change.
     */
    private static void syncDateFirst(Context context) {
        Intent intent = new Intent();
        intent.putExtra("extra_dds_job_id", 10011);
        DdsSyncJobWorker.enqueueWorkForLocal(context, intent);
        intent.putExtra("extra_dds_job_id", 10012);
        DdsSyncJobWorker.enqueueWorkForLocal(context, intent);
        intent.putExtra("extra_dds_job_id", 10013);
        DdsSyncJobWorker.enqueueWorkForLocal(context, intent);
        intent.putExtra("extra_dds_job_id", 10014);
        DdsSyncJobWorker.enqueueWorkForLocal(context, intent);
        intent.putExtra("extra_dds_job_id", 10015);
        DdsSyncJobWorker.enqueueWorkForLocal(context, intent);
    }

    public static void scheduleContactSyncJob(Context context) {
        // The instanceof test also rejects null, so a missing JobScheduler service is logged
        // instead of causing a cast failure.
        Object systemService = context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (systemService instanceof JobScheduler == false) {
            HwLog.w(TAG, "[scheduleContactSyncJob] is not job schedule.");
            return;
        }
        JobInfo.Builder builder = new JobInfo.Builder(10011,
                new ComponentName(context, DataChangeJobService.class));
        // FLAG_NOTIFY_FOR_DESCENDANTS makes changes to child URIs, such as a single raw contact
        // row, trigger the job too.
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(
                ContactsContract.RawContacts.CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        // The job waits for 60 s with no further changes, but no longer than 120 s after the first
        // change. Example: edits at 0 s, 40 s and 80 s would keep pushing the quiet-period start
        // back, so the 120 s cap makes the job run at 120 s.
        builder.setTriggerContentUpdateDelay(60000L);
        builder.setTriggerContentMaxDelay(120000L);

        JobScheduler jobScheduler = (JobScheduler) systemService;
        // Scheduling with an id that already exists replaces the earlier job, so repeated init()
        // calls do not pile up duplicate jobs.
        jobScheduler.schedule(builder.build());
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[scheduleContactSyncJob] currentJobID = 10011");
        }
    }

    public static void scheduleCallLogSyncJob(Context context) {
        Object systemService = context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (systemService instanceof JobScheduler == false) {
            HwLog.w(TAG, "[scheduleContactSyncJob] is not job schedule.");
            return;
        }
        JobInfo.Builder builder = new JobInfo.Builder(
                10012,
                new ComponentName(context, DataChangeJobService.class));
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(
                CallLog.Calls.CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        // Call-log changes use a much shorter window, 1 s quiet and 2 s cap, than contacts do, so
        // new calls reach the other device within seconds.
        builder.setTriggerContentUpdateDelay(1000L);
        builder.setTriggerContentMaxDelay(2000L);

        JobScheduler jobScheduler = (JobScheduler) systemService;
        jobScheduler.schedule(builder.build());
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[scheduleCallLogSyncJob] currentJobID = 10012");
        }
    }

    public static void scheduleProfileSyncJob(Context context) {
        Object systemService = context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (systemService instanceof JobScheduler == false) {
            HwLog.w(TAG, "[scheduleContactSyncJob] is not job schedule.");
            return;
        }
        JobInfo.Builder builder = new JobInfo.Builder(
                10013,
                new ComponentName(context, DataChangeJobService.class));
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(
                ContactsContract.Profile.CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        // Profile changes use the same 60 s / 120 s batching as raw contacts.
        builder.setTriggerContentUpdateDelay(60000L);
        builder.setTriggerContentMaxDelay(120000L);

        JobScheduler jobScheduler = (JobScheduler) systemService;
        jobScheduler.schedule(builder.build());
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[scheduleProfileSyncJob] currentJobID = 10013");
        }
    }

    public static void scheduleHiCallStatusSyncJob(Context context) {
        Object systemService = context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (systemService instanceof JobScheduler == false) {
            HwLog.w(TAG, "[scheduleContactSyncJob] is not job schedule.");
            return;
        }

        // The HiCall status URI comes from HiCallUtils and is watched under job id 10015 with the
        // short 1 s / 2 s window.
        Uri hiCallContentUri = HiCallUtils.getHiCallUri();
        JobInfo.Builder builder = new JobInfo.Builder(
                10015,
                new ComponentName(context, DataChangeJobService.class));
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(
                hiCallContentUri, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        builder.setTriggerContentUpdateDelay(1000L);
        builder.setTriggerContentMaxDelay(2000L);

        JobScheduler jobScheduler = (JobScheduler) systemService;
        jobScheduler.schedule(builder.build());
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[scheduleHiCallStatusSyncJob] currentJobID = 10015");
        }
    }

    public static void scheduleContactConfigSyncJob(Context context) {
        Object systemService = context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (systemService instanceof JobScheduler == false) {
            HwLog.w(TAG, "[scheduleContactSyncJob] is not job schedule.");
            return;
        }

        // The contact configuration URI is watched under job id 10014 with the same short window
        // as the call log.
        Uri contactConfigUri = HiCallUtils.getContactConfigUri();
        JobInfo.Builder builder = new JobInfo.Builder(
                10014,
                new ComponentName(context, DataChangeJobService.class));
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(
                contactConfigUri, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        builder.setTriggerContentUpdateDelay(1000L);
        builder.setTriggerContentMaxDelay(2000L);

        JobScheduler jobScheduler = (JobScheduler) systemService;
        jobScheduler.schedule(builder.build());
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[scheduleContactConfigSyncJob] currentJobID = 10014");
        }
    }

    private void callRemoteSyncService(Context context) {
        // The permission result is used only for logging; the device query below runs either way.
        boolean isSystemPermissionGranted = CommonUtilMethods.hasPermissions(context,
                new String[] {"huawei.permission.GET_DISTRIBUTED_DEVICE_INFO"});
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "huawei.permission.GET_DISTRIBUTED_DEVICE_INFO granted ? "
                    + isSystemPermissionGranted);
        }
        List<DeviceInfo> deviceList = DeviceManager.getDeviceList(1);
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "current device count: " + deviceList.size());
        }
        // Continues only when exactly one device is listed. Zero or several devices end the
        // attempt, because the code cannot tell which one to pair with.
        if (deviceList.size() == 0 || deviceList.size() > 1) {
            HwLog.e(TAG, "initConnection null deviceId");
            return;
        } else {
            // A single device that is not a phone is skipped silently, so no distributed
            // environment is set up.
            if (deviceList.get(0).getDeviceType() == DeviceInfo.DeviceType.PHONE) {
                mDeviceId = deviceList.get(0).getDeviceId();
                if (HwLog.IS_HWFLOW) {
                    HwLog.i(TAG, "start remote Android service");
                }
                initDef(mDeviceId);
            }
        }
    }

    private class MyInitCallback implements IInitCallBack {
        /**
         * The deviceId argument is not used; the connection targets mDeviceId, which
         * callRemoteSyncService stored before initDef.
         */
        @Override
        public void onInitSuccess(String deviceId) {
            isConnectSuccess = connectAbility(mDeviceId, mMyConnection);
            if (isConnectSuccess) {
                // Recording mode 1 makes later init() calls on the watch skip the remote setup
                // branch.
                WatchKitManager.getInstance(mContext).markSyncMode(1);
                HwLog.i(TAG, "connectAbility " + isConnectSuccess);
                // Called with false here, whereas the FORCE_SYNC handler passes true.
                KvManagerSingleton.getInstance().forceSyncFromRemote(false);
            } else {
                // When the connect call fails, the watch-side preferences are reset and its job is
                // rescheduled so setup can be tried again.
                reStartJobService(mContext);
            }
        }
        @Override
        public void onInitFailure(String deviceId, int errorCode) {
            isConnectSuccess = false;
            HwLog.w(TAG, "onConnectFailure");
        }
    }

    /**
     * Initialization is asynchronous: the result arrives through myInitCallback. Exceptions are
     * only logged, so callers get no signal that setup failed.
     */
    private void initDef(String deviceId) {
        try {
            DeviceManager.initDistributedEnvironment(deviceId, myInitCallback);
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "initConnection");
            }
        } catch (RemoteException e) {
            HwLog.e(TAG, "initDistributedEnvironment remote error");
        } catch (IllegalArgumentException e) {
            HwLog.e(TAG, "initDistributedEnvironment illegal argument error");
        } catch (IllegalStateException e) {
            HwLog.e(TAG, "initDistributedEnvironment illegal state error");
        } catch (Exception e) {
            HwLog.e(TAG, "initDistributedEnvironment failed");
        }
    }

    private static class MyAbilityConnection implements IAbilityConnection {
        @Override
        public void onAbilityConnectDone(ElementName elementName, IBinder iBinder, int resultCode) {
            if (elementName == null) {
                return;
            }
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "ability " + elementName.getAbilityName() + " is connected with "
                    + resultCode);
            }
            // The resultCode is logged but not checked before the binder is wrapped.
            defService = IRemoteService.Stub.asInterface(iBinder);
        }
        @Override
        public void onAbilityDisconnectDone(ElementName elementName, int resultCode) {
            if (elementName == null) {
                return;
            }
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "ability " + elementName.getAbilityName() + " is disconnected with "
                    + resultCode);
            }
            defService = null;
        }
    }

    /**
     * Returns true as soon as AbilityManager.connectAbility returns without throwing; the binder
     * itself arrives later in onAbilityConnectDone. A null id returns false before any intent is
     * built.
     */
    private static boolean connectAbility(String id, IAbilityConnection connection) {
        if (id == null) {
            HwLog.e(TAG, "connectAbility null deviceId");
            return false;
        }
        com.huawei.harmonyos.interwork.base.content.Intent intent =
                new com.huawei.harmonyos.interwork.base.content.Intent();
        intent.setElement(new ElementName(id, "com.huawei.contacts.sync", "com.huawei.contacts.DefService"));
        // An ability that is not found is only logged, and the connect attempt still goes ahead.
        if (!isAbilityExist(id, intent)) {
            HwLog.w(TAG, "Ability not exist.");
        }
        try {
            AbilityManager.connectAbility(intent, connection);
            return true;
        } catch (RemoteException e) {
            HwLog.e(TAG, "connectAbility error");
            return false;
        } catch (IllegalArgumentException e) {
            HwLog.e(TAG, "connectAbility illegal argument error");
            return false;
        } catch (IllegalStateException e) {
            HwLog.e(TAG, "connectAbility illegal state error");
            return false;
        } catch (SecurityException e) {
            HwLog.e(TAG, "connectAbility security error");
            return false;
        } catch (Exception e) {
            HwLog.e(TAG, "connectAbility Exception");
            return false;
        }
    }

    /**
     * Returns false only when the query succeeds and lists no matching ability. A
     * SecurityException is logged and the result falls through to true.
     */
    private static boolean isAbilityExist(String id, com.huawei.harmonyos.interwork.base.content.Intent intent) {
        try {
            // 判断设备是否存在此服务
            if (AbilityManager.queryRemoteAbilityByIntent(intent).isEmpty()) {
                return false;
            }
        } catch (SecurityException e) {
            HwLog.e(TAG, "isAbilityExist exception");
        }
        return true;
    }

    public void disConnectDef() {
        try {
            // A null defService means no ability is bound, so nothing is released and the
            // environment is not uninitialized.
            if (defService == null) {
                return;
            }
            AbilityManager.disconnectAbility(mMyConnection);
            // The environment is uninitialized only if a device id was chosen and the connect call
            // succeeded, matching what onInitSuccess set up.
            if (mDeviceId == null || !isConnectSuccess) {
                return;
            }
            DeviceManager.unInitDistributedEnvironment(mDeviceId, myInitCallback);
        } catch (RemoteException e) {
            HwLog.e(TAG, "disconnect remote error");
        } catch (IllegalArgumentException e) {
            HwLog.e(TAG, "disconnect illegal argument error");
        } catch (Exception e) {
            HwLog.e(TAG, "disconnect error");
        }
    }

    public void forceSync() {
        // Debounces repeated requests: a pending message is dropped and a new one is posted 5 s
        // later. Example: calls at 0 s and 3 s produce a single sync at about 8 s.
        if (mWorkHandler.hasMessages(FORCE_SYNC)) {
            mWorkHandler.removeMessages(FORCE_SYNC);
            mWorkHandler.sendEmptyMessageDelayed(FORCE_SYNC, 5000L);
        } else {
            mWorkHandler.sendEmptyMessageDelayed(FORCE_SYNC, 5000L);
        }
    }

    private static void reStartJobService(Context context) {
        HwLog.i(TAG, "connectAbility security error reStartJobService");
        // Uses the same device-protected preference file as the FORCE_SYNC timestamp, and writes
        // both values in one apply().
        SharedPreferences.Editor editor = context.createDeviceProtectedStorageContext()
                .getSharedPreferences("contact_sync_preference", Context.MODE_PRIVATE).edit();
        editor.putInt("key_dds_init_status", 1);
        editor.putInt("sync_mode", -1);
        editor.apply();
        // Rescheduling runs after the preferences are written, so the rescheduled job can see the
        // reset values.
        ContactWatchServiceImpl.scheduleJob(context);
    }
}
