/*
 * Robolectric tests of the phone side. Binding DefService publishes local contacts, calls, profile
 * and status into STORE. DataChangeJobService jobs 10011 to 10015, each triggered by one content
 * URI, publish later changes and re-arm only their own trigger. The WorkKeepingJobScheduler shadow
 * keeps enqueued work for DdsTestHost.runEnqueuedWork, and pendingTriggers filters the scheduler's
 * jobs down to that service. The last test covers a store observer whose subscribe failed on a
 * closed store.
 */
package com.huawei.contacts.synctodevice;

import static com.huawei.contacts.synctodevice.DdsTestHost.STORE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.huawei.contacts.DefService;
import com.huawei.distributed.data.kvstore.common.ChangeNotification;
import com.huawei.distributed.data.kvstore.common.KvManager;
import com.huawei.distributed.data.kvstore.common.KvManagerConfig;
import com.huawei.distributed.data.kvstore.common.KvManagerFactory;
import com.huawei.distributed.data.kvstore.common.KvStoreException;
import com.huawei.distributed.data.kvstore.common.KvStoreObserver;
import com.huawei.distributed.data.kvstore.common.KvStoreType;
import com.huawei.distributed.data.kvstore.common.Options;
import com.huawei.distributed.data.kvstore.common.SubscribeType;
import com.huawei.distributed.data.kvstore.user.SingleKvStore;
import com.huawei.distributed.data.service.DistributedDataService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DdsTestHost.WorkKeepingJobScheduler.class)
public class DdsSyncTest {
    private Application mApp;

    private JobScheduler mJobScheduler;

    @Before
    public void setUp() {
        mApp = DdsTestHost.start();
        mJobScheduler = mApp.getSystemService(JobScheduler.class);
    }

    @Test
    public void boundByTheWatchThePhonePublishesItsDataAndItsDeletes() throws Exception {
        // insertContact returns the raw contact id, which forms the store key Contacts_ plus that
        // id; a last argument of true puts Me in the profile, which is published as Profile_.
        long ann = DdsTestHost.insertContact("Ann", "1380001", false);
        long bob = DdsTestHost.insertContact("Bob", "1380002", false);
        DdsTestHost.insertContact("Me", "1380009", true);
        DdsTestHost.insertCall("1380003", 5000L);
        ContentValues status = new ContentValues();
        status.put("hicall_status", "{\"state\":1}");
        status.put("contacts_config", "{\"sort\":0}");
        // Row id 1 of phone_status holds the status and config, which are published as
        // HiCall_and_Config_Status_1.
        mApp.getContentResolver().update(Uri.parse("content://com.huawei.meetime.hicall/phone_status"), status,
                "id=?", new String[] {"1"});

        // Binding starts the phone's side; the handler thread then runs its setup.
        Robolectric.buildService(DefService.class).create().get().onBind(new Intent());
        DdsTestHost.awaitHandlerThread();
        // The watch's contacts switch, on, reaches the phone.
        DistributedDataService watch = DistributedDataService.getInstance();
        // The switch written by the watch reaches the phone as a remote change; the upload then
        // runs in enqueued work.
        watch.pairedPut(STORE, "contactsSwitch", "1");
        DdsTestHost.awaitHandlerThread();
        DdsTestHost.runEnqueuedWork();

        // pairedCopy is the store as the watch sees it.
        Map<String, String> entries = watch.pairedCopy(STORE);
        assertTrue(entries.get("Contacts_" + ann).contains("Ann"));
        // The uploaded card leaves out UID.
        assertFalse(entries.get("Contacts_" + ann).contains("UID:"));
        assertTrue(entries.get("Contacts_" + bob).contains("Bob"));
        // The call is keyed by number and date; its JSON carries NUMBER_PRESENTATION as a string
        // and leaves out BLOCK_REASON.
        assertTrue(entries.get("CallLog_1380003_5000").contains("\"NUMBER_PRESENTATION\":\"1\""));
        assertFalse(entries.get("CallLog_1380003_5000").contains("BLOCK_REASON"));
        assertTrue(entries.get("Profile_").contains("Me"));
        // Both values are nested JSON strings, with contacts_config first.
        assertEquals("{\"contacts_config\":\"{\\\"sort\\\":0}\",\"hicall_status\":\"{\\\"state\\\":1}\"}",
                entries.get("HiCall_and_Config_Status_1"));

        mApp.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, "_id=?",
                new String[] {String.valueOf(bob)});
        // 10011 is the raw-contacts trigger; its run removes Bob's key and keeps Ann's.
        runTriggeredJob(10011);
        assertFalse(watch.pairedCopy(STORE).containsKey("Contacts_" + bob));
        assertTrue(watch.pairedCopy(STORE).containsKey("Contacts_" + ann));

        // Clearing the whole call log removes every published call.
        mApp.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
        // 10012 is the call log trigger.
        runTriggeredJob(10012);
        assertTrue(watch.pairedCopy(STORE).keySet().stream().noneMatch(key -> key.startsWith("CallLog_")));

        // Bound again, the phone re-arms its triggers but does not upload everything again.
        mJobScheduler.cancelAll();
        Robolectric.buildService(DefService.class).create().get().onBind(new Intent());
        DdsTestHost.awaitHandlerThread();
        assertEquals(Set.of(10011, 10012, 10013, 10014, 10015), pendingTriggers());
        assertNull(mJobScheduler.getPendingJob(10017));

        // Without the contacts permission a job reads and publishes nothing.
        shadowOf(mApp).denyPermissions("android.permission.READ_CONTACTS");
        long cy = DdsTestHost.insertContact("Cy", "1380004", false);
        runTriggeredJob(10011);
        assertFalse(watch.pairedCopy(STORE).containsKey("Contacts_" + cy));
    }

    @Test
    public void eachUploadRunRearmsTheTriggerOfItsOwnJobOnly() throws Exception {
        Uri phoneStatus = Uri.parse("content://com.huawei.meetime.hicall/phone_status");
        Map<Integer, Uri> triggers = Map.of(10011, ContactsContract.RawContacts.CONTENT_URI,
                10012, CallLog.Calls.CONTENT_URI, 10013, ContactsContract.Profile.CONTENT_URI,
                10014, phoneStatus, 10015, phoneStatus);
        // The second round takes the managers kept from the first.
        for (int round = 0; round < 2; round++) {
            for (int jobId = 10011; jobId <= 10015; jobId++) {
                runTriggeredJob(jobId);
                // After each run only that job's trigger is pending, on the URI given in the map;
                // 10014 and 10015 both watch phone_status.
                assertEquals(Set.of(jobId), pendingTriggers());
                assertEquals(triggers.get(jobId), mJobScheduler.getPendingJob(jobId).getTriggerContentUris()[0].getUri());
                // Clears the trigger so the next job's check starts from none.
                mJobScheduler.cancelAll();
            }
        }
        // An unknown job id, or work without one, re-arms nothing.
        runTriggeredJob(10016);
        DdsSyncJobWorker.enqueueWorkForLocal(mApp, new Intent());
        DdsTestHost.runEnqueuedWork();
        assertEquals(Set.of(), pendingTriggers());
    }

    @Test
    public void anObserverWhoseSubscribeFailedIsToldOfChangesOnceSubscribed() {
        // A manager and store opened directly, without the services.
        KvManager manager = KvManagerFactory.getInstance().createKvManager(new KvManagerConfig(mApp));
        Options options = new Options().setCreateIfMissing(true).setAutoSync(true)
                .setKvStoreType(KvStoreType.SINGLE_VERSION);
        SingleKvStore store = manager.getKvStore(options, STORE);
        List<String> inserted = new ArrayList<>();
        KvStoreObserver observer = new KvStoreObserver() {
            @Override
            public void onChange(ChangeNotification notification) {
                notification.getInsertEntries().forEach(entry -> inserted.add(entry.getKey()));
            }
        };
        // With the store closed, subscribe throws KvStoreException.
        manager.closeKvStore(store);
        assertThrows(KvStoreException.class, () -> store.subscribe(SubscribeType.SUBSCRIBE_TYPE_REMOTE, observer));
        // Opening the store again under the same name lets the same store object subscribe.
        manager.getKvStore(options, STORE);
        store.subscribe(SubscribeType.SUBSCRIBE_TYPE_REMOTE, observer);
        // pairedPut is a remote change, and the observer is called before pairedPut returns, so
        // the list can be checked at once.
        DistributedDataService.getInstance().pairedPut(STORE, "Contacts_1", "x");
        assertEquals(List.of("Contacts_1"), inserted);
    }

    /**
     * Only DataChangeJobService jobs count as triggers; other pending jobs are ignored.
     */
    private Set<Integer> pendingTriggers() {
        Set<Integer> jobIds = new HashSet<>();
        for (JobInfo job : mJobScheduler.getAllPendingJobs()) {
            if (job.getService().getClassName().equals(DataChangeJobService.class.getName())) {
                jobIds.add(job.getId());
            }
        }
        return jobIds;
    }

    /**
     * The system starts a content-triggered job; the work it enqueues then runs.
     */
    private void runTriggeredJob(int jobId) throws Exception {
        JobParameters params = new JobParameters(null, null, jobId, new PersistableBundle(), new Bundle(), null, 0,
                false, false, false, null, null, null);
        // onStartJob returns false because the job's work is enqueued rather than kept open; that
        // work runs on the next line.
        assertFalse(Robolectric.buildService(DataChangeJobService.class).create().get().onStartJob(params));
        DdsTestHost.runEnqueuedWork();
    }
}
