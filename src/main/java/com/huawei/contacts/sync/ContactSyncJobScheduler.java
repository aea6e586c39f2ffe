/*
 * Schedules the contact sync jobs that ContactSyncJobService runs, and keeps the run status and
 * retry count those jobs share. Requests from the STARTSYNC broadcast and from contacts start go
 * through doReceiveBroadcast: when idle it schedules a job, and when a sync is running it marks a
 * restart. The job service reports its state through setSyncRunningStatus, and
 * rescheduleAfterFinished and scheduleJobRetry schedule the next job after a run. Each schedule
 * first cancels the other sync ids, then gives the new job an id from 10000, 10001 and 10002 that
 * usually differs from the running job's id. Failed runs retry with growing delays and, once those
 * are used up, fall back to a job that waits for contact changes.
 */
package com.huawei.contacts.sync;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.provider.ContactsContract;

import com.huawei.android.hicloud.sync.logic.CloudSync;
import com.huawei.contacts.hwsdk.SystemPropertiesF;
import com.huawei.contacts.sync.rawcontact.RecycleSqlConstants;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.IntentHelper;
import com.huawei.contacts.sync.utils.SqlHelper;
import com.huawei.contacts.sync.utils.SyncHelper;

import java.util.List;

/**
 * This class is used to schedule sync job and retry job.
 */
public class ContactSyncJobScheduler extends BroadcastReceiver {
    private static final String TAG = "ContactSyncJobScheduler";
    /**
     * Retry delays in ms, 150000 then 300000, indexed by sRetryCount - 1.
     */
    private static final int[] RETRY_DELAY = {15 * 10000, 30 * 10000};
    /**
     * Guards the status changes in doReceiveBroadcast, rescheduleAfterFinished,
     * isSyncServiceRunning and setSyncRunningStatus.
     */
    private static final Object STATUS_LOCK = new Object();
    // 0: idle, 1: running, 2: running and a restart is needed afterwards
    private static int sSyncRunningStatus = 0;
    /**
     * Retries made so far: scheduleJobRetry raises it, a non-retry schedule resets it to 0, and
     * scheduleJob uses it to choose the delay.
     */
    private static int sRetryCount = 0;

    //This method is used to schedule the job
    public static void scheduleJob(Context context, int jobType, boolean isRetry,
            int syncScene, int currentJobId) {
        // Cancels the other sync ids, takes the delay from the retry count and the id from
        // makeJobId, then schedules one job. A null context does nothing. Without a JobScheduler
        // nothing is cancelled or scheduled, though the retry count is still reset or clamped.
        if (context == null) {
            HwLog.w(TAG, "[scheduleJob] context is null.");
            return;
        }
        if (!isRetry) {
            /*
             * If it is not a retry service, set retry time to 0. The retry time
             * will be added before job scheduling
             */
            sRetryCount = 0;
        }
        Object obj = context.getSystemService("jobscheduler");
        JobScheduler jobScheduler = obj instanceof JobScheduler ? (JobScheduler) context
                .getSystemService("jobscheduler") : null;
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "Cancel useless jobs. currentJobID = " + currentJobId);
        }
        if (jobScheduler != null) {
            // The caller's own running job (currentJobId) is skipped, so a job can schedule its
            // successor without cancelling itself.
            cancelJobs(jobScheduler, currentJobId);
        }
        // Read before the clamp, so a count of 0 still means no delay.
        boolean hasRetry = sRetryCount > 0;
        // Keeps sRetryCount - 1 inside RETRY_DELAY. A count of 5 becomes 2 and gets the 300000 ms
        // delay.
        if (sRetryCount > RETRY_DELAY.length) {
            sRetryCount = RETRY_DELAY.length;
        }
        // Example: count 1 gives 150000 ms, count 2 gives 300000 ms, and a first schedule gives 0.
        long delay = hasRetry ? RETRY_DELAY[sRetryCount - 1] : 0l;
        int jobID = makeJobId(syncScene, currentJobId);
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "Schedule a job. Type:" + jobType + "; jobid: " + jobID
                + (isRetry ? ("; retry: " + sRetryCount + "; delay: " + delay) : ""));
        }
        JobInfo.Builder builder = getBuilder(context, jobType, syncScene, delay, jobID);
        if (jobScheduler != null) {
            jobScheduler.schedule(builder.build());
        }
    }

    /**
     * Builds a job for ContactSyncJobService with the scene and retry count in its extras. Each
     * job needs any network and waits at least delay ms. Type 101 starts on content changes, and
     * every other type gets a deadline.
     */
    private static JobInfo.Builder getBuilder(Context context, int jobType, int syncScene,
            long delay, int jobID) {
        JobInfo.Builder builder = new JobInfo.Builder(jobID, new ComponentName(context,
                ContactSyncJobService.class));
        PersistableBundle extra = new PersistableBundle();
        extra.putInt("FLAG_SYNC_SCENE", syncScene);
        // The count goes with the job so that ContactSyncJobService can restore it through
        // setRetryCount when the job starts.
        extra.putInt("FLAG_RETRY_TIME", sRetryCount);
        builder.setExtras(extra);
        // Type 101 waits for changes of raw contacts, groups or recycled contacts
        if (jobType == 101) {
            builder.addTriggerContentUri(new JobInfo.TriggerContentUri(
                        ContactsContract.RawContacts.CONTENT_URI,
                        JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
            builder.addTriggerContentUri(new JobInfo.TriggerContentUri(
                        ContactsContract.Groups.CONTENT_URI,
                        JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
            builder.addTriggerContentUri(new JobInfo.TriggerContentUri(
                RecycleSqlConstants.RecycleUri.CONTENT_URI,
                JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
            // The job starts only once 10 s pass after a change, so edits made close together lead
            // to one run.
            builder.setTriggerContentUpdateDelay(10 * 1000);
        } else {
            // Other types must run by 10 s after the delay. For example, a 150000 ms delay gives
            // a 160000 ms deadline.
            builder.setOverrideDeadline((10 * 1000) + delay);
        }
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setMinimumLatency(delay);
        return builder;
    }

    /**
     * start to sync contacts by retrying for several times
     */
    public static void scheduleJobRetry(Context context, int syncScene, int currentJobId) {
        // Scene 10005 resets the count here, so the increment below gives 1 and the first delay,
        // 150000 ms.
        if (syncScene == 10005) {
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "Retry after job stopped.");
            }
            sRetryCount = 0;
        }
        // After RETRY_DELAY.length retries (2), the count resets and sync waits for a content
        // change through type 101.
        if (sRetryCount < RETRY_DELAY.length) {
            // Example: count 0 becomes 1 and schedules type 100 after 150000 ms, and count 1
            // becomes 2 and waits 300000 ms.
            sRetryCount++;
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "Retry delay time." + sRetryCount);
            }
            // isRetry true keeps the count that was just raised, where false would reset it to 0
            // before the delay is chosen.
            scheduleJob(context, 100, true, syncScene, currentJobId);
        } else {
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "Retry more than MAX time." + sRetryCount);
            }
            sRetryCount = 0;
            // With isRetry false the job carries a count of 0, so the next failure starts again at
            // the first delay.
            scheduleJob(context, 101,
                    false, syncScene, currentJobId);
        }
    }

    /**
     * Same as the three-argument form with isRetry true.
     */
    public static void doReceiveBroadcast(Context context, int syncScene) {
        doReceiveBroadcast(context, syncScene, true);
    }

    /**
     * When idle, schedules type 101 for scene 10000, type 100 for other scenes, or type 102 when
     * isRetry is false. A current id of -1 cancels all three ids and gets id 10000 from makeJobId.
     * When running, it marks status 2 so that rescheduleAfterFinished starts another sync at once.
     * Further requests while the status is 2 change nothing.
     */
    public static void doReceiveBroadcast(Context context, int syncScene, boolean isRetry) {
        if (syncScene == 1) {
            // This runs before the watch check, so scene 1 is marked even on a watch.
            SyncHelper.markSyncFirstTime(context, true);
        }
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[doReceiveBroadcast] sSyncRunningStatus = " + sSyncRunningStatus
                + "; syncScene = " + syncScene);
        }

        // don't sync on a watch device;
        if (SystemPropertiesF.IS_WATCH_DEVICE) {
            HwLog.i(TAG, "[doReceiveBroadcast] Cloud sync will not work on watch device");
            return;
        }
        synchronized(STATUS_LOCK) {
            switch (sSyncRunningStatus) {
                case 0:
                    int startSyncJobType = -1;
                    if (isRetry) {
                        startSyncJobType = (syncScene == 10000)
                               ? 101
                               : 100;
                    } else {
                        startSyncJobType = 102;
                    }
                    scheduleJob(context, startSyncJobType, false, syncScene, -1);
                    break;
                case 1:
                    if (HwLog.IS_HWFLOW) {
                        HwLog.i(TAG, "Mark restart after success.");
                    }
                    sSyncRunningStatus = 2;
                    break;
                case 2:
                    if (HwLog.IS_HWFLOW) {
                        HwLog.i(TAG, "Already marked restart.");
                    }
                    break;
                default:
                    HwLog.w(TAG, "Unexpected status: " + sSyncRunningStatus);
                    break;
            }
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the STARTSYNC action is handled, and only when CloudSync.checkHiCloudValidate
        // passes. A missing syncScene extra reads as -1 and is ignored.
        if (context == null || intent == null) {
            HwLog.w(TAG, "[onReceive] context or intent is null.");
            return;
        }
        if ("com.huawei.android.hicloud.intent.STARTSYNC".equals(intent.getAction())) {
            if (CloudSync.checkHiCloudValidate(context)) {
                int syncSceneType = IntentHelper.getIntExtra(intent,
                        "syncScene", -1);
                if (HwLog.IS_HWFLOW) {
                    HwLog.i(TAG, "Receive broadcast."
                            + "com.huawei.android.hicloud.intent.STARTSYNC" + "; syncScene: "
                            + syncSceneType);
                }
                if (syncSceneType != -1) {
                    doReceiveBroadcast(context, syncSceneType);
                }
            }
        }
    }

    /**
     * Called when a sync run ends. Either way the status returns to 0 and a scene 10001 job is
     * scheduled with the finishing job's id spared from cancelling. It is type 100 if a restart
     * was marked during the run, or otherwise type 101, which waits for content changes.
     */
    public static void rescheduleAfterFinished(Context context, int currentJobID) {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[rescheduleAfterFinished] sSyncRunningStatus = " + sSyncRunningStatus
                + "; currentJobID = " + currentJobID);
        }
        synchronized(STATUS_LOCK) {
            if (sSyncRunningStatus == 2) {
                if (HwLog.IS_HWFLOW) {
                    HwLog.i(TAG, "SYNC_STATUS_NEED_RESTART --> START_SYNC_NOW_OR_NETWORK_OK.");
                }
                sSyncRunningStatus = 0;
                // Example: when job 10000 finishes, makeJobId gives 10001, so the successor never
                // uses the finishing job's id.
                scheduleJob(context, 100, false,
                        10001, currentJobID);
            } else {
                //SYNC_STATUS_IDLE; SYNC_STATUS_RUNNING
                if (HwLog.IS_HWFLOW) {
                    HwLog.i(TAG, "SYNC_STATUS_IDLE/SYNC_STATUS_RUNNING --> START_SYNC_COMMON.");
                }
                sSyncRunningStatus = 0;
                scheduleJob(context, 101, false,
                        10001, currentJobID);
            }
        }
    }

    /**
     * Status 2 also counts, since the sync is still running and only a restart is marked.
     */
    public static final boolean isSyncServiceRunning() {
        synchronized(STATUS_LOCK) {
            return sSyncRunningStatus == 1
                    || sSyncRunningStatus == 2;
        }
    }

    /**
     * Setting false also drops a marked restart, so status 2 becomes 0.
     */
    protected static void setSyncRunningStatus(boolean isRunning) {
        synchronized(STATUS_LOCK) {
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "setSyncRunningStatus: " + isRunning);
            }
            sSyncRunningStatus = isRunning ? 1
                    : 0;
        }
    }

    // Cancels the sync jobs (ids 10000, 10001, 10002) other than the current one
    private static void cancelJobs(JobScheduler jobScheduler, int currentJobID) {
        // A currentJobID of -1, as doReceiveBroadcast passes, matches none of the ids, so all
        // three are cancelled.
        if (currentJobID != 10000) {
            jobScheduler.cancel(10000);
        }
        if (currentJobID != 10001) {
            jobScheduler.cancel(10001);
        }
        if (currentJobID != 10002) {
            jobScheduler.cancel(10002);
        }
    }

    /***
     * Schedules a sync when contacts start, unless the sync service is running
     * or a sync job is already pending
     */
    public static void doOnContactsStart(Context context) {
        if (context == null) {
            HwLog.w(TAG, "context is null.");
            return;
        }
        // A running ContactSyncJobService or ContactSyncForeService means a sync is already in
        // progress.
        if (isServiceRunning(context)) {
            HwLog.w(TAG, "Service is running.");
            return;
        }
        int jobID = findJobServiceScheduled(context);
        // With raw contacts present, a sync starts only when no sync job is pending. With none, an
        // idle status schedules type 102 even if a job is pending, and that schedule cancels the
        // pending job.
        if (SqlHelper.hasRawContacts(context)) {
            if (jobID == -1) {
                ContactSyncJobScheduler.doReceiveBroadcast(context,
                        10000);
            } else {
                HwLog.w(TAG, "Job already exist. " + jobID);
            }
        } else {
            ContactSyncJobScheduler.doReceiveBroadcast(context,
                    10000, false);
        }
    }

    /**
     * Returns the id of the first pending job that is 10000, 10001 or 10002, or -1 when none is
     * pending or no JobScheduler is available.
     */
    private static int findJobServiceScheduled(Context context) {
        Object obj = context.getSystemService("jobscheduler");
        JobScheduler jobScheduler =
                obj instanceof JobScheduler ? (JobScheduler) obj : null;
        if (jobScheduler == null) {
            return -1;
        }
        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        int jobNumbers = jobs.size();
        for (int index = 0; index < jobNumbers; index++) {
            int jobId = jobs.get(index).getId();
            if (jobId == 10000
                || jobId == 10001
                || jobId == 10002) {
                return jobId;
            }
        }
        return -1;
    }

    /**
     * Looks through at most 30 running services for either sync service class, and gives false
     * when the ActivityManager or its list is unavailable.
     */
    private static boolean isServiceRunning(Context context) {
        Object obj = context.getSystemService("activity");
        ActivityManager am = obj instanceof ActivityManager ? (ActivityManager) obj : null;
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(30);
        if (serviceList == null) {
            return false;
        }
        final int serviceNums = serviceList.size();
        for (int i = 0; i < serviceNums; i++) {
            String className = serviceList.get(i).service.getClassName();
            if (ContactSyncJobService.class.getName().equals(className)
                    || ContactSyncForeService.class.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the value without bounds, and scheduleJob clamps it to RETRY_DELAY.length before it
     * picks a delay.
     */
    protected static void setRetryCount(int count) {
        sRetryCount = count;
    }

    /**
     * Scene 10000 always gets 10000. Otherwise 10000 and 10002 lead to 10001, 10001 leads to
     * 10002, and any other id, such as -1, leads to 10000. The result equals currentJobId only
     * when both are 10000.
     */
    private static int makeJobId(int syncScene, int currentJobId) {
        if (syncScene == 10000) {
            return 10000;
        }
        if (currentJobId == 10002 || currentJobId == 10000) {
            return 10001;
        }
        if (currentJobId == 10001) {
            return 10002;
        }
        return 10000;
    }
}
