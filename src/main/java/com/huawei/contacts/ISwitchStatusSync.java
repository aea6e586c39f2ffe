/*
 * Defines a binder interface with the usual Stub and Proxy split. Stub.asInterface returns the
 * in-process Stub, or wraps a remote binder in a Proxy. Proxy methods write the interface token,
 * the switch type string and, for a set, the status int; they then transact with a code counted
 * from FIRST_CALL_TRANSACTION and check for a remote exception before reading any int result. The
 * service extends Stub, and its onTransact reads the same fields in the same order and writes the
 * reply.
 */
package com.huawei.contacts;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the switch service that other apps bind: set a switch (by its type) to a
 * status, and read it back. Codes 1 and 2 are its transactions.
 */
public interface ISwitchStatusSync extends IInterface {
    void setSwitchStatus(String switchType, int status) throws RemoteException;

    int getSwitchStatus(String switchType) throws RemoteException;

    abstract class Stub extends Binder implements ISwitchStatusSync {
        private static final String DESCRIPTOR = "com.huawei.contacts.ISwitchStatusSync";

        /**
         * Set is code FIRST_CALL_TRANSACTION and get is the next one. The Proxy and onTransact
         * share these constants, so both ends stay matched only while a peer uses the same
         * numbering.
         */
        static final int TRANSACTION_setSwitchStatus = IBinder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_getSwitchStatus = IBinder.FIRST_CALL_TRANSACTION + 1;

        private static class Proxy implements ISwitchStatusSync {
            private IBinder mRemote;

            Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void setSwitchStatus(String switchType, int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(switchType);
                    data.writeInt(status);
                    this.mRemote.transact(TRANSACTION_setSwitchStatus, data, reply, 0);
                    // Any exception the service reported comes back here and is rethrown, even
                    // though set returns nothing.
                    reply.readException();
                } finally {
                    // The parcels are recycled in finally, so they go back to the pool even when
                    // the transaction throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public int getSwitchStatus(String switchType) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null switchType is written as null and reaches the service's
                    // getSwitchStatus as null.
                    data.writeString(switchType);
                    this.mRemote.transact(TRANSACTION_getSwitchStatus, data, reply, 0);
                    reply.readException();
                    // The int follows the exception header, matching onTransact, which writes
                    // writeNoException before the result.
                    return reply.readInt();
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

        public static ISwitchStatusSync asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process, or a local object that is not an ISwitchStatusSync,
            // is wrapped in a Proxy that parcels every call.
            if (localInterface == null || !(localInterface instanceof ISwitchStatusSync)) {
                return new Proxy(binder);
            }
            return (ISwitchStatusSync) localInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers a descriptor query, so a peer can learn which interface this binder
                    // implements.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_setSwitchStatus:
                    // A parcel carrying another interface's token is rejected here, before any
                    // field is read.
                    data.enforceInterface(DESCRIPTOR);
                    // switchType is read before status, the order the Proxy writes them.
                    setSwitchStatus(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getSwitchStatus:
                    data.enforceInterface(DESCRIPTOR);
                    int result = getSwitchStatus(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                default:
                    // Codes that are not this interface's go to Binder.onTransact, which returns
                    // false for codes it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
