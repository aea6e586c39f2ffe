/*
 * Handles a scheduled job by passing its job id to DdsSyncJobWorker as queued work. If the device
 * is still reboot-locked or no parameters arrive, it re-initialises DdsSyncManager on a helper
 * thread instead. onStartJob returns false on every path, so the system treats each job as
 * finished once the hand-off is made; onStopJob also returns false, so no reschedule is requested.
 */
package com.huawei.contacts.synctodevice;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.huawei.contacts.hwsdk.SystemPropertiesF;
import com.huawei.contacts.sync.utils.CommonUtilMethods;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.synctodevice.utils.HandlerThreadUtil;

/**
 * 监听数据变化的服务
 */
public class DataChangeJobService extends JobService {
    private static final String TAG = "DataChangeJobService";

    private JobParameters mCachedJobParameters = null;

    @Override
    public boolean onStartJob(JobParameters params) {
        // A reboot lock or null params skips the normal path. On devices without IS_WATCH_DEVICE,
        // the sync manager's init runs on the HandlerThreadUtil thread, which is told to quit
        // right after.
        if (CommonUtilMethods.isRebootLocked(getApplicationContext()) || params == null) {
            if (!SystemPropertiesF.IS_WATCH_DEVICE) {
                HandlerThreadUtil.getInstance()
                        .execute(new Runnable() {
                            @Override
                            public void run() {
                                HwLog.i(TAG, "sync be killed, restart");
                                DdsSyncManager.getInstance(getApplicationContext()).init();
                                HandlerThreadUtil.getInstance().sendQuitMessage();
                            }
                        });
            }
            return false;
        }

        mCachedJobParameters = params;
        int jobId = params.getJobId();
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "jobId : " + jobId);
        }

        Intent showJobIntent = new Intent();
        // DdsSyncJobWorker.onHandleWork reads this extra back and ignores the work if it is
        // missing (default -1).
        showJobIntent.putExtra("extra_dds_job_id", jobId);
        DdsSyncJobWorker.enqueueWorkForLocal(this, showJobIntent);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "onStopJob");
        }
        return false;
    }
}
