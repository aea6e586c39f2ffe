/*
 * Receiving side of a callback binder for frame data. An implementation subclasses Stub, and
 * onTransact unpacks each incoming call and hands it to onReceiveFrameData, whose returned bytes
 * are written back in the reply.
 */
package com.huawei.watch.kit.transfer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWearableServiceFrameDataListener extends IInterface {
    public abstract class Stub extends Binder implements IWearableServiceFrameDataListener {
        private static final String DESCRIPTOR = "com.huawei.watch.kit.transfer.IWearableServiceFrameDataListener";

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface return it
            // directly when caller and listener share a process.
            attachInterface(this, DESCRIPTOR);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                // enforceInterface throws if the parcel's token differs from DESCRIPTOR, before
                // any payload is read.
                data.enforceInterface(DESCRIPTOR);
                byte[] _result = onReceiveFrameData(data.createByteArray());
                reply.writeNoException();
                reply.writeByteArray(_result);
                return true;
            } else if (code != INTERFACE_TRANSACTION) {
                // Codes other than 1 and the interface query fall through to Binder's default
                // handling.
                return super.onTransact(code, data, reply, flags);
            } else {
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }
    }

    byte[] onReceiveFrameData(byte[] frameData) throws RemoteException;
}
