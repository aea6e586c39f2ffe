/*
 * Binds a local ability (an Android service):
 * smallest compiling version, written for the cloud sync run (SqlHelper reaches DdsSyncManager);
 * the device-sync issue writes the real one.
 */
package app.parcel;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public class AbilityConnector {
    public static class Holder {
        public static boolean connect(Context context, Intent intent, ServiceConnection connection) {
            return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }
}
