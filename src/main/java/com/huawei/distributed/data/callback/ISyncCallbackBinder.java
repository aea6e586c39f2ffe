/*
 * Binder contract and receiving-side Stub for a single sync-completion callback. After checking
 * the interface token, the Stub reads a map of results from the parcel and passes it to
 * syncCompleted, which a subclass implements. Unknown codes go to Binder.onTransact.
 */
package com.huawei.distributed.data.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface ISyncCallbackBinder extends IInterface {
    @SuppressWarnings("rawtypes")
    void syncCompleted(Map syncResult) throws RemoteException;

    public abstract static class Stub extends Binder implements ISyncCallbackBinder {

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_syncCompleted: {
                    data.enforceInterface(DESCRIPTOR);
                    // getClass() is the concrete subclass at run time, so its class loader is used
                    // to rebuild the map's values; each value type must be resolvable by that
                    // loader.
                    syncCompleted(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    public static final String DESCRIPTOR = "com.huawei.distributed.data.callback.ISyncCallbackBinder";

    /**
     * The only code, FIRST_CALL_TRANSACTION plus 0, must match the sender.
     */
    public static final int TRANSACTION_syncCompleted = (IBinder.FIRST_CALL_TRANSACTION + 0);
}
