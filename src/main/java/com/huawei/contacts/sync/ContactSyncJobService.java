/*
 * Runs the scheduled contact sync jobs. onStartJob reads the scene from the job extras and then
 * hands the sync to ContactSyncForeService, ends at once, or starts a ContactSyncJobWorker and
 * keeps the job open. The worker ends the job through finishJobService, which needs the parameters
 * cached at start. onStopJob stops the worker and finishes the job as well.
 */
package com.huawei.contacts.sync;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.huawei.android.hicloud.sync.logic.CloudSync;
import com.huawei.contacts.sync.utils.BundleHelper;
import com.huawei.contacts.sync.utils.CommonUtilMethods;
import com.huawei.contacts.sync.utils.HwLog;

/***
 * The Job Service that runs the scheduled contact sync jobs
 */

public class ContactSyncJobService extends JobService implements ContactSyncJobWorker.FinishServiceCallback {
    private static final String TAG = "ContactSyncJobService";
    private ContactSyncJobWorker mWorker = null;
    /**
     * Set in onStartJob before any worker starts, and used by finishJobService for jobFinished.
     */
    private JobParameters mCachedJobParameters = null;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        if (CommonUtilMethods.isRebootLocked(getApplicationContext())) {
            HwLog.w(TAG, "[scheduleJob] is reboot locked");
            // Returning false tells the system the job has no work left running.
            return false;
        }
        if (jobParameters == null) {
            HwLog.w(TAG, "[scheduleJob] jobParameters is null");
            return false;
        }

        mCachedJobParameters = jobParameters;

        int syncScene = BundleHelper.getInt(jobParameters.getExtras(), "FLAG_SYNC_SCENE", -1);
        int jobId = jobParameters.getJobId();

        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "onStartJob. syncScene: " + syncScene + "; jobId = " + jobId);
        }
        int syncMode = ContactSyncJobWorker.getSyncMode(this, syncScene);
        // In mode 1 the sync runs in ContactSyncForeService, so this job ends at once. With the
        // cloud switch off, nothing is started.
        if (syncMode == 1) {
            if (isSwitchoff()) {
                return false;
            }
            Intent intent = new Intent(this, ContactSyncForeService.class);
            intent.putExtra("FLAG_SYNC_SCENE", syncScene);
            startForegroundService(intent);
            return false;
        }

        // Scene -1 means the extras had no scene. A sync that is already running also makes this
        // job end without work.
        if (syncScene != -1 && !ContactSyncJobScheduler.isSyncServiceRunning()) {
            mWorker = new ContactSyncJobWorker(this, this, jobId);
            mWorker.startSyncJob(syncScene);
            // Restores the count this job was scheduled with, so a retry from this run takes the
            // next delay.
            ContactSyncJobScheduler.setRetryCount(jobParameters.getExtras().getInt("FLAG_RETRY_TIME"));
            // True keeps the job active until finishJobService or onStopJob calls jobFinished.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "onStopJob. "
                    + (jobParameters != null ? jobParameters.getJobId() : "jobParameters is null"));
        }
        if (mWorker != null) {
            mWorker.onServiceStoped();
        } else {
            HwLog.w(TAG, "Worker is null.");
        }
        finishJobByJobParams(jobParameters);
        // False tells the system not to reschedule the stopped job.
        return false;
    }

    private void finishJobByJobParams(JobParameters jobParameters) {
        if (jobParameters == null) {
            return;
        }
        if (mWorker != null) {
            mWorker.onServiceDestroyed();
        }
        jobFinished(jobParameters, false);
    }

    private boolean isSwitchoff() {
        // Only state 1 counts as on, and any other value is treated as off.
        int cloudSyncSwitch = CloudSync.getSwitchState(this, "addressbook");
        HwLog.i(TAG, "Cloud Sync's switch state: " + cloudSyncSwitch);
        boolean isSwitchoff = true;
        if (cloudSyncSwitch == 1) {
            isSwitchoff = false;
        }
        HwLog.i(TAG, " isSwitchoff = " + isSwitchoff);
        return isSwitchoff;
    }

    @Override
    public void finishJobService() {
        // Called by the worker when its work ends, and depends on onStartJob having cached the
        // parameters first.
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "finishJobService. " + mCachedJobParameters.getJobId());
        }
        if (mWorker != null) {
            mWorker.onServiceDestroyed();
        }
        boolean needReSchedule = false;
        jobFinished(mCachedJobParameters, needReSchedule);
    }

    @Override
    public void onDestroy() {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "onDestroy.");
        }
        super.onDestroy();
    }

    @Override
    public boolean stopService(Intent name) {
        if (HwLog.IS_HWDBG) {
            Thread.dumpStack();
            HwLog.d(TAG, "[stopService] stopService");
        }
        return super.stopService(name);
    }
}
