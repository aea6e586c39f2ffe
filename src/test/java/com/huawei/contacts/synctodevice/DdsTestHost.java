package com.huawei.contacts.synctodevice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.util.Pair;

import com.android.providers.contacts.ContactsProviderStandIn;
import com.huawei.contacts.syncbywatchkit.WatchKitManager;
import com.huawei.contacts.synctodevice.utils.HandlerThreadUtil;
import com.huawei.distributed.data.service.DistributedDataService;
import com.huawei.meetime.hicall.PhoneStatusProviderStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the key-value sync tests: a fresh app process with the providers the device
 * has, and the system's running of work that the app enqueues to its JobIntentServices.
 */
public class DdsTestHost {
    public static final String STORE = "contacts_data_sync";

    private static final Queue<Pair<String, Intent>> ENQUEUED = new ConcurrentLinkedQueue<>();

    /**
     * Robolectric's scheduler only records jobs; this one also keeps the work enqueued to them.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            // A copy, as the system takes the work across the binder when it is enqueued.
            ENQUEUED.add(Pair.create(job.getService().getClassName(), new Intent(work.getIntent())));
            return super.enqueue(job, work);
        }
    }

    public static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS",
                "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG");
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(PhoneStatusProviderStandIn.class, "com.huawei.meetime.hicall");
        // A new process: no singleton of an earlier test's app survives.
        ENQUEUED.clear();
        ReflectionHelpers.setStaticField(DistributedDataService.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DdsSyncManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WatchKitManager.class, "instance", null);
        for (String field : new String[] {"mKvManager", "mSingleKvStore", "mContext"}) {
            ReflectionHelpers.setField(KvManagerSingleton.getInstance(), field, null);
        }
        DdsSyncJobWorker.sDdsSyncManagerMap.clear();
        return app;
    }

    /**
     * Runs the enqueued work, oldest first, each on a service the host creates, as the system would.
     */
    public static void runEnqueuedWork() throws Exception {
        for (Pair<String, Intent> work = ENQUEUED.poll(); work != null; work = ENQUEUED.poll()) {
            Class<?> service = Class.forName(work.first);
            Method onHandleWork = service.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            onHandleWork.invoke(Robolectric.buildService(service.asSubclass(android.app.Service.class)).create().get(),
                    work.second);
        }
    }

    /**
     * Waits until the shared handler thread has run what was posted to it and quit.
     */
    public static void awaitHandlerThread() {
        await(() -> ReflectionHelpers.getField(HandlerThreadUtil.getInstance(), "mHandlerThread") == null);
    }

    /**
     * Waits, running the main looper, until the work of the app's other threads makes done true; the
     * generous bound only ends a wait that would never succeed.
     */
    public static void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(done.getAsBoolean());
    }

    public static long insertContact(String name, String number, boolean isProfile) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, "Phone");
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.android.huawei.phone");
        long id = ContentUris.parseId(resolver.insert(isProfile ? ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI
                : ContactsContract.RawContacts.CONTENT_URI, raw));
        Uri data = isProfile ? Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data")
                : ContactsContract.Data.CONTENT_URI;
        ContentValues nameRow = new ContentValues();
        nameRow.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        nameRow.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        nameRow.put(StructuredName.DISPLAY_NAME, name);
        nameRow.put(StructuredName.GIVEN_NAME, name);
        resolver.insert(data, nameRow);
        ContentValues phoneRow = new ContentValues();
        phoneRow.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        phoneRow.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phoneRow.put(Phone.NUMBER, number);
        phoneRow.put(Phone.TYPE, Phone.TYPE_MOBILE);
        resolver.insert(data, phoneRow);
        return id;
    }

    public static void insertCall(String number, long date) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.DATE, date);
        call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }
}
