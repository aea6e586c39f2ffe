/*
 * Fires both cloud sync triggers, the start-sync broadcast with scene 10004 and the provider's
 * sync_scene_change call with scene 10003, and checks that neither leaves a job pending.
 */
package com.huawei.contacts.sync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** On a watch the cloud sync triggers schedule nothing. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTriggerOnWatchTest {
    @Test
    public void triggersScheduleNothing() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.huawei.android.hicloud.intent.STARTSYNC").putExtra("syncScene", 10004));
        // Idling the main looper delivers the broadcast before the jobs are read.
        shadowOf(Looper.getMainLooper()).idle();
        Bundle extras = new Bundle();
        extras.putString("syncType", "addressbook");
        extras.putInt("syncScene", 10003);
        app.getContentResolver().call(Uri.parse("content://com.huawei.contacts.sync.cloudSync"),
                "sync_scene_change", null, extras);
        // The result of the provider call is not checked; the test only asserts on the empty job
        // list.
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }
}
