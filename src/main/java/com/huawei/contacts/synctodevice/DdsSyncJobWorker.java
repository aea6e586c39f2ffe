/*
 * Serves two roles. As a JobIntentService, onHandleWork maps a scheduled job id (10011 to 10015)
 * to a DdsDataSyncManager and caches it in the static sDdsSyncManagerMap. It then pushes local
 * data to the store with startSyncDataToDds and schedules the next job of the same kind through
 * DdsSyncManager. As a plain object built with a context and data type, it holds one manager and
 * applies store entries to the local provider through startSyncDataToLocal.
 */
package com.huawei.contacts.synctodevice;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.huawei.contacts.hwsdk.SystemPropertiesF;
import com.huawei.contacts.sync.utils.CommonUtilMethods;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.IntentHelper;
import com.huawei.contacts.synctodevice.model.CallLogDdsSyncManager;
import com.huawei.contacts.synctodevice.model.ContactsDdsSyncManager;
import com.huawei.contacts.synctodevice.model.DdsDataSyncManager;
import com.huawei.contacts.synctodevice.model.HicallStatusSyncManager;
import com.huawei.contacts.synctodevice.model.ProfileDdsSyncManager;
import com.huawei.distributed.data.kvstore.common.Entry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 将KV Store 插入变化数据同步到数据库
 */
public class DdsSyncJobWorker extends JobIntentService {
    private static final String TAG = "DdsSyncJobWorker";
    private FinishServiceCallback mFinishServiceCallback = null;
    private Context mContext;
    /**
     * Set by the four-argument constructor for local writes, or replaced per job in onHandleWork.
     * startSyncDataToLocal calls into it, so only instances built with type 0, 1, 2 or 4 can apply
     * entries.
     */
    DdsDataSyncManager mDataSyncManager = null;

    private int mCurrentJobId = -1;
    private int mFlagSyncResult = -1;
    private int mDataType = 0;

    /**
     * Static, so managers outlive a single service instance and are shared by later jobs with the
     * same id in this process.
     */
    static Map<Integer, DdsDataSyncManager> sDdsSyncManagerMap = new HashMap<>();

    /**
     * No-argument constructor used when the system instantiates the service for enqueued work; all
     * fields keep their defaults.
     */
    public DdsSyncJobWorker() {
    }

    /**
     * @param context  上下文
     * @param callback 回调
     * @param jobId    当前任务id
     * @param type     数据类型
     */
    public DdsSyncJobWorker(Context context, FinishServiceCallback callback, int jobId, int type) {
        mContext = context;
        mFinishServiceCallback = callback;
        mCurrentJobId = jobId;
        mDataType = type;

        // These types match those chosen in DataSyncToProviderService (0 contacts, 1 call log, 4
        // profile, 2 status). Any other value leaves mDataSyncManager null.
        if (mDataType == 0) {
            mDataSyncManager = new ContactsDdsSyncManager(context);
        } else if (mDataType == 1) {
            mDataSyncManager = new CallLogDdsSyncManager(context);
        } else if (mDataType == 4) {
            mDataSyncManager = new ProfileDdsSyncManager(context);
        } else if (mDataType == 2) {
            mDataSyncManager = new HicallStatusSyncManager(context);
        } else {
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "do nothing");
            }
        }
    }

    /**
     * 从dds中同步数据到provider中的入口
     *
     * @param context context
     * @param intent  包含JobId
     */
    public static void enqueueWorkForLocal(Context context, Intent intent) {
        // 10017 is the JobIntentService job id; the scheduled job's own id travels inside the
        // intent under extra_dds_job_id.
        enqueueWork(context, DdsSyncJobWorker.class, 10017,
                intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (!CommonUtilMethods.hasPermissions(this, new String[]{"android.permission.READ_CONTACTS"})) {
            HwLog.w(TAG, "Don't grant contacts permission.");
            return;
        }

        int jobId = IntentHelper.getIntExtra(intent, "extra_dds_job_id", -1);
        // -1 is the default when the extra is absent, so an intent without a job id does nothing.
        if (jobId == -1) {
            return;
        }
        HwLog.i(TAG, "job id = " + jobId);
        mDataSyncManager = sDdsSyncManagerMap.get(jobId);
        HwLog.i(TAG, "mDataSyncManager = " + mDataSyncManager);
        // A manager cached by an earlier run of this job id is reused instead of building a new
        // one.
        if (mDataSyncManager != null) {
            mDataSyncManager.startSyncDataToDds();
            scheduleSyncJobNext(jobId);
            return;
        }

        switch (jobId) {
            case 10011:
                mDataSyncManager = new ContactsDdsSyncManager(getApplicationContext());
                break;
            case 10012:
                mDataSyncManager = new CallLogDdsSyncManager(getApplicationContext());
                break;
            case 10013:
                mDataSyncManager = new ProfileDdsSyncManager(getApplicationContext());
                break;
            case 10014:
            // 10014 and 10015 both use the status manager and differ only in which job
            // scheduleSyncJobNext books afterwards.
            case 10015:
                mDataSyncManager = new HicallStatusSyncManager(getApplicationContext());
                break;
            default:
                break;
        }

        sDdsSyncManagerMap.put(jobId, mDataSyncManager);
        // An unrecognised id leaves the manager null and ends here, with no sync and no
        // reschedule.
        if (mDataSyncManager == null) {
            return;
        }

        mDataSyncManager.startSyncDataToDds();
        scheduleSyncJobNext(jobId);
    }

    private void scheduleSyncJobNext(int jobId) {
        // When IS_WATCH_DEVICE is set, no job is rescheduled. Otherwise each id books its own next
        // run; for example, 10014 books the contact-config job and 10015 the status job.
        if (!SystemPropertiesF.IS_WATCH_DEVICE) {
            if (jobId == 10011) {
                DdsSyncManager.scheduleContactSyncJob(getApplicationContext());
            } else if (jobId == 10012) {
                DdsSyncManager.scheduleCallLogSyncJob(getApplicationContext());
            } else if (jobId == 10013) {
                DdsSyncManager.scheduleProfileSyncJob(getApplicationContext());
            } else if (jobId == 10015) {
                DdsSyncManager.scheduleHiCallStatusSyncJob(getApplicationContext());
            } else if (jobId == 10014) {
                DdsSyncManager.scheduleContactConfigSyncJob(getApplicationContext());
            }
        }
    }

    @Override
    public void onDestroy() {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "on destroy");
        }
        super.onDestroy();
    }

    /**
     * 将变更数据同步到provider
     *
     * @param type    变更类型
     * @param entries 变更数据
     */
    public void startSyncDataToLocal(int type, List<Entry> entries) {
        if (entries == null || entries.size() == 0) {
            return;
        }

        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "start sync data to local, sync type: " + type);
        }

        // Types follow handleData in DataSyncToProviderService (1 insert, 2 update, 3 delete); any
        // other value is only logged.
        if (type == 1) {
            mDataSyncManager.insertDataToLocal(entries);
        } else if (type == 2) {
            mDataSyncManager.updateDataToLocal(entries);
        } else if (type == 3) {
            mDataSyncManager.deleteDataFromLocal(entries);
        } else {
            HwLog.w(TAG, "start sync data to local with invalid type");
        }
    }

    public interface FinishServiceCallback {
    }
}
