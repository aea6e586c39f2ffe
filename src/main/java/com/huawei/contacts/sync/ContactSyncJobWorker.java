/*
 * Runs one contact cloud-sync job for a job service: startSyncJob checks permissions, whether
 * anything needs syncing, the sync switch and database state, then posts the CloudSync.syncData
 * call onto a private HandlerThread. CloudSync reports back through the SyncJobCallback methods,
 * and the end and error callbacks record an outcome in mFlagSyncResult and ask the service to
 * finish. onServiceDestroyed then reads that outcome to choose how the next job is scheduled and
 * clears the running flags. While syncing, a Timer repeatedly applies for PowerKit resource time,
 * and resetPowerKit ends that once the service is destroyed.
 */
package com.huawei.contacts.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.provider.ContactsContract.RawContacts;

import com.huawei.android.hicloud.sync.logic.CloudSync;
import com.huawei.android.powerkit.HuaweiPowerKit;
import com.huawei.android.powerkit.PowerKitConnection;
import com.huawei.contacts.sync.rawcontact.RecycleSqlConstants;
import com.huawei.contacts.sync.utils.CommonUtilMethods;
import com.huawei.contacts.sync.utils.ConsistencyServiceHelper;
import com.huawei.contacts.sync.utils.ContactAccountConfig;
import com.huawei.contacts.sync.utils.DataLabelUtils;
import com.huawei.contacts.sync.utils.ExceptionParser;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.IoUtil;
import com.huawei.contacts.sync.utils.SqlHelper;
import com.huawei.contacts.sync.utils.SyncConstants.Constants;
import com.huawei.contacts.sync.utils.SyncHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ContactSyncJobWorker implements SyncJobCallback, PowerKitConnection {
    private static final String TAG = "ContactSyncJobWorker";

    /**
     * Outcome code read by onServiceDestroyed to pick the next schedule; it stays -1 until a start
     * check or callback sets it, and -1 falls to the default branch that schedules nothing.
     */
    private int mFlagSyncResult = -1;
    /**
     * Scene passed to startSyncJob; checkStartSync treats -1 as nothing to sync.
     */
    private int mSyncScene = -1;
    private CloudSync mCloudSync = null;
    private HandlerThread mThread = null;
    private Context mContactSyncJobService = null;
    private ContactSyncCallback mCallback = null;
    private int mCurrentJobId = -1;

    private FinishServiceCallback mFinishServiceCallback = null;
    /**
     * Shared between the HandlerThread task, the Timer and the PowerKit connection callbacks,
     * hence volatile.
     */
    private volatile HuaweiPowerKit mHuaweiPowerKit = null;
    /**
     * Set only by resetPowerKit; once true, no new PowerKit applications are made and a posted
     * sync task that has not yet run skips syncData.
     */
    private volatile boolean mIsServiceStop = false;
    // 25m 25 * 60 * 1000
    private static final long PERIOD_25MINUTE_MILLIS = 25 * 60 * 1000;
    // 30m 30 * 60 * 1000
    private static final long DURATION_30MINUTE_MILLIS = 30 * 60 * 1000;
    /**
     * Single Timer for the repeating PowerKit task; after cancel() in resetPowerKit or
     * onServiceDisconnected, further schedule calls throw IllegalStateException, which
     * applyForResourceUse catches.
     */
    private Timer mTimer = new Timer();
    private boolean mIsHuaweiPowerKitConnected = false;
    /**
     * Last message given to applyForResourceUse(String); the no-argument overload uses it when
     * scheduling, including from onServiceConnected.
     */
    private String mMsgForPowerKit = null;
    /**
     * Built lazily once and reused for every luid update in onLocalIdChanged.
     */
    private ContentValues mUpdateLocalId = null;

    public ContactSyncJobWorker(Context context,
            FinishServiceCallback finishServiceCallback,
            int jobId) {
        mContactSyncJobService = context;
        mFinishServiceCallback = finishServiceCallback;
        mCurrentJobId = jobId;
    }

    /**
     * Each rejection path sets its own result code (200 for missing permission, 5 for disabled or
     * corrupted database, 100 for nothing to sync) and finishes the service at once; only the
     * accepted path keeps the service running until a callback fires.
     */
    public void startSyncJob(int syncScene) {
        mSyncScene = syncScene;

        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "startSyncJob. FLAG_SYNC_SCENE: " + mSyncScene);
        }

        if (!CommonUtilMethods.hasPermissions(mContactSyncJobService,
                new String[]{"android.permission.READ_CONTACTS",
                        "android.permission.WRITE_CONTACTS"})) {
            HwLog.w(TAG, "Sync not started(Don't grant CONTACTS permission).");
            mFlagSyncResult = 200;
            mFinishServiceCallback.finishJobService();
            return;
        }
        // check if need start sync.
        if (checkStartSync(mSyncScene, mContactSyncJobService)) {
            mCallback = new ContactSyncCallback(mContactSyncJobService, this);
            int syncMode = getSyncMode(mContactSyncJobService, mSyncScene);
            mCallback.setSyncMode(syncMode);
            mCloudSync = new CloudSync(this.mContactSyncJobService,
                    "addressbook", mCallback);
            mCallback.setCloudSync(mCloudSync);

            int state = CloudSync.getSwitchState(this.mContactSyncJobService,
                    "addressbook");
            boolean isDbCorrupted = SyncHelper.isCorruptedForDataBase(mContactSyncJobService);

            HwLog.i(TAG, "Cloud Sync's switch state: " + state
                        + ". data base corrupted is: " + isDbCorrupted);

            // Sync runs only on an intact database, and then either when the mode is 1 (forced by
            // scene 1 or a first sync) or when the addressbook switch state is 1.
            if (!isDbCorrupted
                    && (syncMode == 1
                    || state == 1)) {
                // Running flags are set before the post and cleared again in onSyncError and
                // onServiceDestroyed.
                ContactSyncJobScheduler.setSyncRunningStatus(true);
                ConsistencyServiceHelper.setSyncStatus(true);
                // The thread is created once per worker and reused if startSyncJob is called
                // again; onServiceDestroyed quits it.
                if (mThread == null) {
                    mThread = new HandlerThread("ContactSyncJobWorker");
                    mThread.start();
                }

                Handler handler = new Handler(mThread.getLooper());
                // PowerKit setup runs on the worker thread before the sync call; mIsServiceStop is
                // checked here because the service may have been stopped between the post and the
                // run.
                handler.post(() -> {
                    HwLog.dumpLocalInfo(TAG, mContactSyncJobService);
                    checkAndSetPowerKit(syncMode);
                    if (!mIsServiceStop) {
                        mCloudSync.syncData("addressbook", "contact",
                                1, 300,
                                104, syncMode);
                    }
                });
            } else {
                HwLog.w(TAG, "Sync not started(disabled)");
                mFlagSyncResult = 5;
                mFinishServiceCallback.finishJobService();
            }
        } else {
            HwLog.w(TAG, "Sync not started(No local contacts changed)");
            mFlagSyncResult = 100;
            mFinishServiceCallback.finishJobService();
        }

    }

    @Override
    public void onSyncEnd() {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "Sync finished.");
        }
        // Checked before the outcome is recorded so the full-space marker reflects this run.
        checkNoSpaceError();
        // Reached only on success, so an error leaves the first-time marker as it was.
        SyncHelper.markSyncFirstTime(mContactSyncJobService, false);
        mFlagSyncResult = 1;
        mFinishServiceCallback.finishJobService();
    }

    @Override
    public void onSyncError(String dataType, int error) {
        checkNoSpaceError();
        int errorType = mCloudSync.parseException(error);
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "onSyncError. "
                    + "ErrorType: " + errorType + "; "
                    + "ErrorCode: " + error + "; "
                    + "DataType = " + dataType);
        }
        ContactSyncJobScheduler.setSyncRunningStatus(false);
        ConsistencyServiceHelper.setSyncStatus(false);

        // Error types map to three outcomes: 2 for the listed types (a fresh job via scheduleJob),
        // 3 for network and unlisted types (scheduleJobRetry), and no change for 126, which keeps
        // whatever value was set earlier, -1 if none, so onServiceDestroyed schedules nothing.
        if (errorType == 100
                || errorType == 129
                || errorType == 3001
                || errorType == 125) {
            HwLog.w(TAG, "OTHER ERROR. ");
            mFlagSyncResult = 2;
        } else if (errorType == 126) {
            HwLog.w(TAG, "USER ABORT. No next jobService will schedule");
        } else if (errorType == 120) {
            HwLog.w(TAG, "NETWORK ERROR. Retry after network ok.");
            mFlagSyncResult = 3;
        } else if (errorType == 121
                || errorType == 122
                || errorType == 123) {
            HwLog.w(TAG, "OTHER ERROR. ");
            mFlagSyncResult = 2;
        } else {
            HwLog.w(TAG, "OTHER SERVICE ERROR. Retry later.");
            mFlagSyncResult = 3;
        }
        mFinishServiceCallback.finishJobService();

    }

    /**
     * Treats the service as full when the callback reports unstructured data did not sync;
     * mCallback exists only once startSyncJob accepted the sync, which is the only path that leads
     * here.
     */
    private void checkNoSpaceError() {
        boolean isFull = !mCallback.isUnStructDataSyncOk();
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "Service is full." + isFull);
        }
        setNeedShowSyncError(mContactSyncJobService, isFull);
    }

    /**
     * Scene 1 always forces mode 1; otherwise mode 1 only for a first sync, else 0. For example
     * scene 10000 after a previous sync yields 0.
     */
    protected static int getSyncMode(Context context, int syncScene) {
        if (syncScene == 1) {
            return 1;
        }
        return SyncHelper.isFirstSync(context) ? 1
                : 0;
    }

    /**
     * Keeps a marker file in device-protected storage whose existence means the cloud is full;
     * isChanged stays true only when this call tries to create or delete the file, so the
     * broadcast goes out on a transition. For example isNeed true with the file already present
     * sends nothing.
     */
    public static void setNeedShowSyncError(Context context, boolean isNeed) {
        File file = new File(
                context.createDeviceProtectedStorageContext().getDataDir(),
                "tips_cloud_full_exception");
        boolean isBefFull = file.exists();
        boolean isChanged = true;

        if (isNeed) {
            if (!isBefFull) {
                try {
                    if (!file.createNewFile()) {
                        HwLog.e(TAG, "Filed create file. false");
                    }
                } catch (IOException e) {
                    HwLog.e(TAG, "Filed create file. fail");
                }
            } else {
                isChanged = false;
            }
        } else {
            if (isBefFull) {
                if (!file.delete()) {
                    HwLog.e(TAG, "Filed delete file. false");
                }
            } else {
                isChanged = false;
            }
        }

        // The data label is applied on every call, whether or not the file exists afterwards.
        DataLabelUtils.setLowLevelDataLabel(context.createDeviceProtectedStorageContext(),
                file.getPath());

        // notify the contacts app
        if (isChanged) {
            HwLog.w(TAG, "Service full status changed.");
            Intent intent = new Intent("com.huawei.contacts.sync.action_cloud_service_full");
            intent.setPackage(Constants.CONTACTS_PACKAGE_NAME);
            // Delivery is limited to the contacts package and to receivers holding the given
            // permission.
            context.sendBroadcast(intent, "com.huawei.contacts.permission.HW_CONTACTS_ALL");
        }
    }

    // If jobservice is cancelled.
    public void onServiceStoped() {
        // mCloudSync is null when startSyncJob rejected the job, and the result code set there is
        // kept. Otherwise the callback's error flag is set, both data types are ended with code 1
        // each, and the outcome becomes 4 so onServiceDestroyed schedules a retry.
        if (mCloudSync == null) {
            HwLog.w(TAG, "mCloudSync is null in onServiceStop.");
        } else {
            mCallback.setErrorFlagTrue();
            ArrayList<String> dataTypes = new ArrayList<String>();
            dataTypes.add("contact");
            dataTypes.add("group");
            ArrayList<String> resultCodes = new ArrayList<String>();
            resultCodes.add("1");
            resultCodes.add("1");
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "endSync in onServiceStop.");
            }
            mCloudSync.endSync("addressbook", dataTypes, resultCodes);
            mFlagSyncResult = 4;
        }
    }

    /**
     * Unbinds, quits the thread, then maps mFlagSyncResult to the next schedule: 1 and 100 retry
     * if dirty rows remain, else reschedule normally; 2 schedules a fresh job; 3 and 4 retry with
     * different codes; 5, 200, -1 and other values schedule nothing.
     */
    public void onServiceDestroyed() {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "UnbindCloudSyncService & Quit Thread. "
                    + "mFlagSyncResult = " + mFlagSyncResult);
        }
        if (mCloudSync != null) {
            mCloudSync.doUnbindCloudSyncService();
        }

        if (mThread != null) {
            mThread.quit();
        }
        switch (mFlagSyncResult) {
            case 1:
            case 100:
                // if not over then schedule jobservice again.
                if (SqlHelper.hasDirtyRawContactsOrGroups(mContactSyncJobService)) {
                    ContactSyncJobScheduler.scheduleJobRetry(mContactSyncJobService,
                            10003, mCurrentJobId);
                } else {
                    ContactSyncJobScheduler.rescheduleAfterFinished(mContactSyncJobService,
                            mCurrentJobId);
                }
                break;
            case 2:
                ContactSyncJobScheduler.scheduleJob(mContactSyncJobService,
                        101, false,
                        10002, mCurrentJobId);
                break;
            case 3:
                ContactSyncJobScheduler.scheduleJobRetry(mContactSyncJobService,
                        10002, mCurrentJobId);
                break;
            case 4:
                // when cloudservice is force stopped, the jobservice
                // started
                // sometime has not finished.
                ContactSyncJobScheduler.scheduleJobRetry(mContactSyncJobService,
                        10005, mCurrentJobId);
                break;
            case 5:
                if (HwLog.IS_HWFLOW) {
                    HwLog.i(TAG, "stop service. FLAG_SYNC_RESULT_ERROR_SYNC_NOT_STARTED_DISABLED");
                }
                break;
            default:
                if (HwLog.IS_HWFLOW) {
                    HwLog.i(TAG, "stop schedule next jobservice." + mFlagSyncResult);
                }
                break;
        }
        // Running flags and PowerKit are reset on every outcome, including the early rejections.
        ContactSyncJobScheduler.setSyncRunningStatus(false);
        ConsistencyServiceHelper.setSyncStatus(false);
        resetPowerKit();
    }

    @Override
    public void onCloudSyncSize(int size) {
        // Negative sizes are ignored; a size of 42 sets the PowerKit message to "cloud size. 42"
        // and applies again.
        if (size >= 0) {
            applyForResourceUse("cloud size. " + size);
        }
    }

    /**
     * Called from each start rejection and from the end and error callbacks to end the job.
     */
    public interface FinishServiceCallback {
        /**
         * Callback for finishing JobService.
         */
        void finishJobService();
    }

    /**
     * Null or empty maps return early. Otherwise CloudSync first rewrites its etag-luid mapping;
     * only when that returns 0 and isNeedUpdate is set are raw contacts whose _ID is a map value
     * updated with mUpdateLocalId. Result -2 is not logged as a failure but still skips the
     * update.
     */
    @Override
    public void onLocalIdChanged(Map<String, String> localIdChanges, boolean isNeedUpdate) {
        int result;
        if (localIdChanges == null || localIdChanges.size() == 0) {
            return;
        }
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[onLocalIdChanged] replaceEtagLuid");
            for (Map.Entry<String, String> entry : localIdChanges.entrySet()) {
                HwLog.i(TAG, "[onLocalIdChanged] key = "
                        + entry.getKey() + "; value = " + entry.getValue());
            }
        }
        result = mCloudSync.replaceEtagLuid(localIdChanges, "contact");
        // update the local luid if necessary
        if (result != 0 && result != -2) {
            HwLog.w(TAG, "[onLocalIdChanged] fail : " + result);
        }
        if (isNeedUpdate && result == 0) {
            // update the local luid in rawcontacts
            StringBuilder sb = new StringBuilder(1024);
            List<String> selectionArgs = new ArrayList<String>();
            sb.append(RawContacts._ID);
            sb.append(" IN (");
            for (Map.Entry<String, String> entry : localIdChanges.entrySet()) {
                sb.append('?');
                sb.append(',');
                selectionArgs.add(String.valueOf(localIdChanges.get(entry.getKey())));
            }
            sb.setLength(sb.length() - 1);
            sb.append(')');
            String selection = sb.toString();
            if (mUpdateLocalId == null) {
                mUpdateLocalId = new ContentValues();
                mUpdateLocalId.put("old_local_id", "");
            }
            mContactSyncJobService.getContentResolver().update(RawContacts.CONTENT_URI,
                                                        mUpdateLocalId, selection,
                                                        selectionArgs.toArray(new String[0]));
        }
    }

    /**
     * Mode 1 applies with message "sync.merge"; otherwise the message carries the dirty count from
     * both raw-contact tables, so 3 normal plus 2 recycled rows give "sync.count.5".
     */
    private void checkAndSetPowerKit(int mode) {
        // powerkit check if over 30m,just report every 25m.
        boolean isNeedNotify = (mode == 1);
        String msg = "sync.merge";

        if (!isNeedNotify) {
            int dirtyCount = getNormalRawContactsSize() + getRecycleRawContactsSize();
            msg = "sync.count." + dirtyCount;
            if (dirtyCount >= 0) {
                isNeedNotify = true;
            }
        }
        if (isNeedNotify) {
            applyForResourceUse(msg);
        }
    }

    /**
     * Counts dirty recycle-table rows for this account or with no delete_account; a query
     * exception or null cursor yields 0, and the cursor is closed in every case.
     */
    private int getRecycleRawContactsSize() {
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = mContactSyncJobService.getContentResolver().query(
                    RecycleSqlConstants.RecycleUri.CONTENT_URI,
                    new String[]{"raw_contact_id"},
                    getRecycleRawContactsSizeSelection(),
                    new String[]{ContactAccountConfig.getContactAccountNameType(),
                        "1"},
                    null,
                    null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (SQLException e) {
            HwLog.e(TAG, ExceptionParser.getExceptionTag("SQLException"));
        } catch (Exception e) {
            HwLog.e(TAG, "getRecycleRawContactsSize, exception occurred.");
        } finally {
            IoUtil.closeQuietly(cursor);
        }
        return count;
    }

    /**
     * Argument order matches the query: account name/type first, then "1" for the dirty flag.
     */
    private String getRecycleRawContactsSizeSelection() {
        return "(" + "delete_account" + " =? OR "
                + "delete_account" + " IS NULL) AND "
                + "dirty" + "=?";
    }

    /**
     * Same count as the recycle query but over RawContacts, matching ACCOUNT_TYPE; errors also
     * yield 0.
     */
    private int getNormalRawContactsSize() {
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = mContactSyncJobService.getContentResolver().query(
                    RawContacts.CONTENT_URI,
                    new String[]{RawContacts._ID},
                    getNormalRawContactsSizeSelection(),
                    new String[]{ContactAccountConfig.getContactAccountNameType(),
                        "1"},
                    null,
                    null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (SQLException e) {
            HwLog.e(TAG, ExceptionParser.getExceptionTag("SQLException"));
        } catch (Exception e) {
            HwLog.e(TAG, "getNormalRawContactsSize, exception occurred.");
        } finally {
            IoUtil.closeQuietly(cursor);
        }
        return count;
    }

    private String getNormalRawContactsSizeSelection() {
        return "(" + RawContacts.ACCOUNT_TYPE + " =? OR "
                + RawContacts.ACCOUNT_TYPE + " IS NULL) AND "
                + RawContacts.DIRTY + "=?";
    }

    /**
     * Schedules the task at once and then every 25 minutes, each asking for 30 minutes, so grants
     * overlap by 5 minutes while the timer runs. Returns without scheduling until an instance
     * exists.
     */
    private void applyForResourceUse() {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "applyForResourceUse. " + (mHuaweiPowerKit == null) + "/"
                    + mIsHuaweiPowerKitConnected + "." + mMsgForPowerKit);
        }
        if (mHuaweiPowerKit == null) {
            return;
        }

        if (!mIsServiceStop) {
            try {
                // Apply for resources for 30 minutes
                // every 25 minutes.
                mTimer.schedule(new PowerKitTask(mHuaweiPowerKit, mMsgForPowerKit),
                        0, PERIOD_25MINUTE_MILLIS);
            } catch (IllegalStateException e) {
                HwLog.e(TAG, "applyForResourceUse fail.");
            }
        }
    }

    // Applies for PowerKit resource use with the given message.
    private void applyForResourceUse(String msg) {
        // The message is stored even when stopped, so the no-argument overload always uses the
        // latest one.
        mMsgForPowerKit = msg;
        if (mIsServiceStop) {
            HwLog.w(TAG, "[applyForResourceUse] apply with service stop.");
            return;
        }
        try {

            // The first call obtains the instance with this object as the connection listener;
            // onServiceConnected later schedules again with the stored message.
            if (mHuaweiPowerKit == null) {
                mHuaweiPowerKit = HuaweiPowerKit.getInstance(mContactSyncJobService, this);
                applyForResourceUse();
            } else {
                if (mIsHuaweiPowerKitConnected) {
                    applyForResourceUse();
                } else {
                    // Connecting waiting for Service Connection Success
                    HwLog.w(TAG, "Waiting for init and apply.");
                }
            }
        } catch (SecurityException e) {
            HwLog.e(TAG, ExceptionParser.getExceptionTag("SecurityException"));
        }
    }

    /**
     * Marks the service stopped first so later apply calls return early, then cancels the timer
     * and withdraws the resource application.
     */
    private void resetPowerKit() {
        mIsServiceStop = true;
        mTimer.cancel();

        if (mHuaweiPowerKit != null) {
            try {
                mHuaweiPowerKit.unapplyForResourceUse("com.huawei.contacts.sync", 0xFFFF);
                HwLog.w(TAG, "unapplyForResourceUse ok.");
            } catch (RemoteException e) {
                HwLog.e(TAG, "unapplyForResourceUse failed.");
            }
        } else {
            HwLog.e(TAG, "unapplyForResourceUse failed.(mHuaweiPowerKit is null)");
        }
    }

    /**
     * Static so a TimerTask can call it with the instance and message it captured.
     */
    private static void applyForResourceUseImp(HuaweiPowerKit huaweiPowerKit, String msg) {
        try {
            boolean result = huaweiPowerKit.applyForResourceUse("com.huawei.contacts.sync",
                    0xFFFF, DURATION_30MINUTE_MILLIS, msg);
            if (result) {
                HwLog.w(TAG, "applyForResourceUse ok. " + msg);
            } else {
                HwLog.e(TAG, "applyForResourceUse failed (false).  " + msg);
            }
        } catch (RemoteException e) {
            HwLog.e(TAG, "applyForResourceUse occurs failed. " + huaweiPowerKit);
        }
    }

    /**
     * Clears the instance so the next applyForResourceUse(String) fetches a new one; the cancelled
     * timer cannot schedule again.
     */
    @Override
    public void onServiceDisconnected() {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "onServiceDisconnected");
        }
        mIsHuaweiPowerKitConnected = false;
        mHuaweiPowerKit = null;
        mTimer.cancel();
    }

    /**
     * Marks the connection ready and schedules with the last stored message.
     */
    @Override
    public void onServiceConnected() {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "onServiceConnected");
        }
        mIsHuaweiPowerKitConnected = true;
        applyForResourceUse();
    }

    /**
     * Scene -1 never syncs; scenes 10000, 10001 and 10006 sync when there are no raw contacts at
     * all or when some raw contact or group is dirty; every other scene syncs unconditionally.
     */
    private static boolean checkStartSync(int syncScene, Context context) {
        switch (syncScene) {
            case -1:
                return false;
            case 10000:
            case 10001:
            case 10006:
                if (SqlHelper.hasRawContacts(context)) {
                    return SqlHelper.hasDirtyRawContactsOrGroups(context);
                } else {
                    return true;
                }
            default:
                return true;
        }
    }

    /**
     * Captures the instance and message at scheduling time, so later changes to the worker's
     * fields do not affect a task already scheduled.
     */
    public static class PowerKitTask extends TimerTask {
        private HuaweiPowerKit mHuaweiPowerKit;

        private String mMsgForPowerKit;

        PowerKitTask(HuaweiPowerKit huaweiPowerKit, String msg) {
            mHuaweiPowerKit = huaweiPowerKit;
            mMsgForPowerKit = msg;
        }

        @Override
        public void run() {
            applyForResourceUseImp(mHuaweiPowerKit, mMsgForPowerKit);
        }
    }
}
