package com.huawei.distributed.data.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract for notices that a KV store is corrupt. It has one call that carries the store
 * id.
 */
public interface IKvStoreCorruptionObserverBinder extends IInterface {
    void onKvStoreCorruption(String storeId) throws RemoteException;

    public abstract static class Stub extends Binder implements IKvStoreCorruptionObserverBinder {

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the interface query with DESCRIPTOR.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onKvStoreCorruption: {
                    data.enforceInterface(DESCRIPTOR);
                    onKvStoreCorruption(data.readString());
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

    public static final String DESCRIPTOR =
        "com.huawei.distributed.data.callback.IKvStoreCorruptionObserverBinder";

    /**
     * This code lacks the public modifier of the codes in the sibling interfaces, but as an
     * interface field it is public all the same. It must still match the sender, at
     * FIRST_CALL_TRANSACTION plus 0.
     */
    static final int TRANSACTION_onKvStoreCorruption = (IBinder.FIRST_CALL_TRANSACTION + 0);
}
