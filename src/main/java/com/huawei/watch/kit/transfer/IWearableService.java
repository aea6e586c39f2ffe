/*
 * Client side of a binder interface to a wearable service. asInterface turns an IBinder into
 * either the in-process implementation or a Proxy. The Proxy packs each call into a Parcel, sends
 * it with a fixed transaction code and reads any remote exception and result from the reply. When
 * transact reports the code was not handled and Proxy.sDefaultImpl is set, the call goes to that
 * object instead. The listener passed to registerFrameListenerWithServiceId is sent as a binder,
 * so the receiving process holds a reference it can call back through.
 */
package com.huawei.watch.kit.transfer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWearableService extends IInterface {
    public abstract class Stub extends Binder implements IWearableService {
        private static final String DESCRIPTOR = "com.huawei.watch.kit.transfer.IWearableService";

        private static class Proxy implements IWearableService {
            /**
             * Fallback target shared by every Proxy instance, read through Stub.getDefaultImpl and
             * consulted only when transact returns false.
             */
            public static IWearableService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override // com.huawei.watch.kit.transfer.IWearableService
            public void registerFrameListenerWithServiceId(IWearableServiceFrameDataListener listener, String packageName, int[] serviceIds) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Writes must stay in this order (token, listener binder, package name,
                    // service ids) because the remote reads them back in that sequence. A null
                    // listener goes across as a null binder.
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    data.writeString(packageName);
                    data.writeIntArray(serviceIds);
                    // Transaction code 4 must match the code the remote side handles for this
                    // method. A false return means the remote did not handle the code; only then,
                    // and only if a default implementation exists, is the call rerouted. Otherwise
                    // readException rethrows any exception the remote wrote.
                    if (this.mRemote.transact(4, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().registerFrameListenerWithServiceId(listener, packageName, serviceIds);
                } finally {
                    // Recycling both parcels in finally returns them to the pool even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.huawei.watch.kit.transfer.IWearableService
            public void sendCompleteDataNoReply(byte[] content) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeByteArray(content);
                    if (this.mRemote.transact(10, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().sendCompleteDataNoReply(content);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.huawei.watch.kit.transfer.IWearableService
            public int setTargetVersion(int watchVersionCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(watchVersionCode);
                    if (this.mRemote.transact(19, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        // The reply holds the exception status before the int result, so
                        // readException must come first; if the remote wrote an exception, it is
                        // rethrown here and the int is never read.
                        reply.readException();
                        return reply.readInt();
                    }
                    return Stub.getDefaultImpl().setTargetVersion(watchVersionCode);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public static IWearableService asInterface(IBinder obj) {
            // A null binder yields null, so callers must check the result before use.
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns the object itself when the binder lives in this process,
            // so calls skip marshalling; any other binder is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IWearableService)) {
                return new Proxy(obj);
            }
            return (IWearableService) iin;
        }

        public static IWearableService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    void registerFrameListenerWithServiceId(IWearableServiceFrameDataListener listener, String packageName, int[] serviceIds) throws RemoteException;

    void sendCompleteDataNoReply(byte[] content) throws RemoteException;

    int setTargetVersion(int versionCode) throws RemoteException;
}
