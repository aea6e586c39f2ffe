/*
 * Defines a one-method Binder interface that sends two strings to another process. The Stub ties
 * itself to the interface descriptor, and the Proxy marshals calls onto a remote IBinder. Callers
 * get an instance from asInterface: the local object when the binder lives in this process,
 * otherwise a Proxy. The Proxy writes the descriptor token and then both strings in that order.
 */
package com.huawei.hicaas.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract for pushing the contacts config and the HiCall status to the remote side.
 * Method code 1 is its only transaction.
 */
public interface IHiCallStatusSync extends IInterface {
    void syncConfig(String contactsConfig, String hiCallStatus) throws RemoteException;

    abstract class Stub extends Binder implements IHiCallStatusSync {
        public Stub() {
            // Registers this object under the descriptor so queryLocalInterface on the same binder
            // returns it and asInterface can skip the Proxy.
            attachInterface(this, "com.huawei.hicaas.aidl.IHiCallStatusSync");
        }

        private static class Proxy implements IHiCallStatusSync {
            /**
             * Static fallback shared by every Proxy, used only when transact returns false; while
             * null there is no fallback.
             */
            public static IHiCallStatusSync sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void syncConfig(String contactsConfig, String hiCallStatus) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.hicaas.aidl.IHiCallStatusSync");
                    data.writeString(contactsConfig);
                    data.writeString(hiCallStatus);
                    // Falls back to the default implementation when the remote side does not handle the call
                    if (!this.mRemote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().syncConfig(contactsConfig, hiCallStatus);
                    } else {
                        // Rethrows any exception the remote side wrote into the reply, so remote
                        // failures surface here.
                        reply.readException();
                    }
                } finally {
                    // Done in finally so both parcels return to the pool even if transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public static IHiCallStatusSync getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static IHiCallStatusSync asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.huawei.hicaas.aidl.IHiCallStatusSync");
            // A local interface of some other type also falls through to a Proxy.
            if (localInterface == null || !(localInterface instanceof IHiCallStatusSync)) {
                return new Proxy(binder);
            }
            return (IHiCallStatusSync) localInterface;
        }
    }
}
