/*
 * Defines a binder interface in the AIDL shape. A caller passes an IBinder to Stub.asInterface and
 * gets either the service object itself, when it lives in this process, or a Proxy. Each Proxy
 * method writes the interface token and its argument into a pooled Parcel, transacts with the
 * method's code, rethrows any exception the service reported, and then reads the result. The
 * service extends Stub and implements the four methods. onTransact checks the token, reads the
 * arguments in the same order, calls the method and writes the no-exception marker before the
 * result, so Proxy and onTransact must agree on codes, argument order and result types.
 */
package com.huawei.contacts;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the cloud sync status service that other apps bind: trigger a sync for a
 * scene, and read the last success time, the last result code and whether a sync runs. Codes 1 to
 * 4 are its transactions.
 */
public interface IContactsSync extends IInterface {
    void triggerSync(int syncScene) throws RemoteException;

    long getLastSuccessSyncTime() throws RemoteException;

    int getContactSyncResultCode() throws RemoteException;

    boolean isSyncRunning() throws RemoteException;

    abstract class Stub extends Binder implements IContactsSync {
        private static final String DESCRIPTOR = "com.huawei.contacts.IContactsSync";

        /**
         * The codes run consecutively from FIRST_CALL_TRANSACTION. Both ends must number them the
         * same way, so renumbering one breaks any peer that was built with the other numbering.
         */
        static final int TRANSACTION_triggerSync = IBinder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_getLastSuccessSyncTime = IBinder.FIRST_CALL_TRANSACTION + 1;

        static final int TRANSACTION_getContactSyncResultCode = IBinder.FIRST_CALL_TRANSACTION + 2;

        static final int TRANSACTION_isSyncRunning = IBinder.FIRST_CALL_TRANSACTION + 3;

        private static class Proxy implements IContactsSync {
            private IBinder mRemote;

            Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void triggerSync(int syncScene) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(syncScene);
                    this.mRemote.transact(TRANSACTION_triggerSync, data, reply, 0);
                    // readException throws any exception that onTransact's side wrote into the
                    // reply, so a failure in the service surfaces here as that exception rather
                    // than as an empty result.
                    reply.readException();
                } finally {
                    // The finally block returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public long getLastSuccessSyncTime() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getLastSuccessSyncTime, data, reply, 0);
                    reply.readException();
                    // The long comes after the exception header because onTransact writes
                    // writeNoException first and the value second.
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int getContactSyncResultCode() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getContactSyncResultCode, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean isSyncRunning() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_isSyncRunning, data, reply, 0);
                    reply.readException();
                    // Booleans travel as an int, which onTransact writes as 1 or 0; any non-zero
                    // value reads as true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Attaches itself, so a caller in this process gets this object back from asInterface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IContactsSync asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // The constructor attached the Stub under DESCRIPTOR, so a binder from this process
            // returns itself here and its calls skip parceling. A remote binder returns null and
            // is wrapped in a Proxy.
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // The instanceof test also sends a local object of another type, registered under the
            // same descriptor, to a Proxy instead of a failing cast.
            if (localInterface == null || !(localInterface instanceof IContactsSync)) {
                return new Proxy(binder);
            }
            return (IContactsSync) localInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a peer's query for the descriptor, which lets it check which interface
                // this binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_triggerSync:
                    // enforceInterface rejects a parcel whose token is not DESCRIPTOR, so a call
                    // meant for another interface does not reach triggerSync.
                    data.enforceInterface(DESCRIPTOR);
                    triggerSync(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getLastSuccessSyncTime:
                    data.enforceInterface(DESCRIPTOR);
                    long time = getLastSuccessSyncTime();
                    // The no-exception marker must precede the value, because the Proxy calls
                    // readException before readLong.
                    reply.writeNoException();
                    reply.writeLong(time);
                    return true;
                case TRANSACTION_getContactSyncResultCode:
                    data.enforceInterface(DESCRIPTOR);
                    int resultCode = getContactSyncResultCode();
                    reply.writeNoException();
                    reply.writeInt(resultCode);
                    return true;
                case TRANSACTION_isSyncRunning:
                    data.enforceInterface(DESCRIPTOR);
                    boolean isRunning = isSyncRunning();
                    reply.writeNoException();
                    reply.writeInt(isRunning ? 1 : 0);
                    return true;
                default:
                    // Codes outside the four are handed to Binder.onTransact, which handles the
                    // system codes and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
