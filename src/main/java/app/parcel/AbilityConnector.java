package app.parcel;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Binds a local ability, which on Android is a service.
 */
public class AbilityConnector {
    public static class Holder {
        public static boolean connect(Context context, Intent intent, ServiceConnection connection) {
            return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }
}
