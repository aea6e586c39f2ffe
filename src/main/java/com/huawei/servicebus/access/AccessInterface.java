/*
 * Client side of a Binder service identified by a descriptor string, offering access checks on
 * intents and callers, ability and device queries, and callback registration. Callers pass a
 * service binder to asInterface, which returns either the same-process implementation or a Proxy
 * that marshals each call. Every Proxy method writes the interface token and its arguments into a
 * pooled Parcel and sends a fixed transaction code. If the remote side does not handle the call,
 * the method falls back to the static default implementation when one is set. Otherwise it
 * rethrows any remote exception and then reads the result, and both parcels are recycled in all
 * cases.
 */
package com.huawei.servicebus.access;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.harmonyos.interwork.DeviceInfo;
import com.huawei.harmonyos.interwork.base.bundle.AbilityInfo;
import com.huawei.harmonyos.interwork.base.content.Intent;
import com.huawei.harmonyos.interwork.c;

import java.util.List;

/**
 * Binder interface for com.huawei.systemserver.servicebus.DefAccessInterface.
 */
public interface AccessInterface extends IInterface {
    int checkIntentAccess(Intent intent, IBinder callerService, int callerPid, int callerUid) throws RemoteException;

    int checkAccess(IBinder callerService, int callerPid, int callerUid) throws RemoteException;

    List<AbilityInfo> queryAbilities(Intent intent, int flags, int userId) throws RemoteException;

    List<DeviceInfo> getDevices(int deviceType) throws RemoteException;

    void registerCallback(String key, c callback) throws RemoteException;

    void unregisterCallback(String key, c callback) throws RemoteException;

    /**
     * Binder stub; hands out a local implementation or a remote proxy.
     */
    abstract class Stub extends Binder implements AccessInterface {
        /**
         * The interface token written first in every call; the receiving side uses it to check
         * that the parcel is meant for this interface.
         */
        private static final String DECRIPTOR = "com.huawei.systemserver.servicebus.DefAccessInterface";

        /**
         * FIRST_CALL_TRANSACTION is 1, so this code is 3; the others are 4, 6, 10, 15 and 16. Each
         * must match the numbering the remote side dispatches on, or the call reaches the wrong
         * method or none at all.
         */
        static final int CHECK_INTENT_ACCESS = IBinder.FIRST_CALL_TRANSACTION + 2;

        static final int CHECK_ACCESS = IBinder.FIRST_CALL_TRANSACTION + 3;

        static final int QUERY_ABILITIES = IBinder.FIRST_CALL_TRANSACTION + 5;

        static final int GET_DEVICES = IBinder.FIRST_CALL_TRANSACTION + 9;

        static final int REGIST_CALLBACK = IBinder.FIRST_CALL_TRANSACTION + 14;

        static final int UNREGIST_CALLBACK = IBinder.FIRST_CALL_TRANSACTION + 15;

        /**
         * A null binder gives null. queryLocalInterface returns an object only when the binder
         * lives in this process under this descriptor; that object is used directly, with no
         * parceling. Any other binder is wrapped in a new Proxy.
         */
        public static AccessInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterfaceObj = binder.queryLocalInterface(DECRIPTOR);
            if (iInterfaceObj == null || !(iInterfaceObj instanceof AccessInterface)) {
                return new Proxy(binder);
            }
            return (AccessInterface) iInterfaceObj;
        }

        /**
         * Returns the shared static fallback used by every Proxy; it is null until something
         * assigns Proxy.sDefault.
         */
        public static AccessInterface getDefault() {
            return Proxy.sDefault;
        }

        /**
         * Proxy that marshals calls to the remote binder.
         */
        static final class Proxy implements AccessInterface {
            /**
             * The binder every transact call on this proxy goes to; it is also what asBinder
             * returns.
             */
            private IBinder remote;

            /**
             * Static and public, so one value serves as the fallback for all proxies in the
             * process.
             */
            public static AccessInterface sDefault;

            Proxy(IBinder remoteObj) {
                remote = remoteObj;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final int checkIntentAccess(Intent intent, IBinder callerService, int callerPid, int callerUid)
                throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Must be written before any argument, because the receiver checks the token
                    // before reading the rest of the parcel.
                    data.writeInterfaceToken(DECRIPTOR);
                    // A 1 or 0 presence flag comes before the intent so the receiver knows whether
                    // an Intent follows; a null intent is sent as just the 0.
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(callerService);
                    data.writeInt(callerPid);
                    data.writeInt(callerUid);
                    // Flag 0 makes this a blocking two-way call that fills reply. The result is
                    // false when the remote side did not handle this code.
                    boolean status = remote.transact(CHECK_INTENT_ACCESS, data, reply, 0);
                    // When the code was not handled and a default is set, the default answers
                    // instead. Without a default, execution goes on to read the reply.
                    if (!status && Stub.getDefault() != null) {
                        return Stub.getDefault().checkIntentAccess(intent, callerService, callerPid,
                            callerUid);
                    }
                    // Rethrows any exception the remote side wrote into the reply. It must come
                    // before reading the result, which follows the exception header.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Runs on every path, including the early return to the default and any thrown
                    // exception, so both pooled parcels go back to the pool.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final int checkAccess(IBinder callerService, int callerPid, int callerUid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DECRIPTOR);
                    // No presence flag here: the caller binder, pid and uid are written in exactly
                    // the order the receiver reads them.
                    data.writeStrongBinder(callerService);
                    data.writeInt(callerPid);
                    data.writeInt(callerUid);
                    boolean status = remote.transact(CHECK_ACCESS, data, reply, 0);
                    if (!status && Stub.getDefault() != null) {
                        return Stub
                            .getDefault()
                            .checkAccess(callerService, callerPid, callerUid);
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final List<AbilityInfo> queryAbilities(Intent intent, int flags, int userId)
                throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DECRIPTOR);
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(flags);
                    data.writeInt(userId);
                    boolean status = remote.transact(QUERY_ABILITIES, data, reply, 0);
                    if (!status && Stub.getDefault() != null) {
                        return Stub
                            .getDefault()
                            .queryAbilities(intent, flags, userId);
                    }
                    reply.readException();
                    // Reads a count and then builds each element with the CREATOR; a count of -1,
                    // written for a null list, gives null instead of an empty list.
                    return reply.createTypedArrayList(AbilityInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final List<DeviceInfo> getDevices(int deviceType) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DECRIPTOR);
                    // The device type is the only argument, so the parcel holds just the token and
                    // this int.
                    data.writeInt(deviceType);
                    boolean status = remote.transact(GET_DEVICES, data, reply, 0);
                    if (!status && Stub.getDefault() != null) {
                        return Stub.getDefault().getDevices(deviceType);
                    }
                    reply.readException();
                    // Same list decoding as queryAbilities, using DeviceInfo's CREATOR; the remote
                    // side must have written a typed list of DeviceInfo.
                    return reply.createTypedArrayList(DeviceInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void registerCallback(String abilityName, c callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DECRIPTOR);
                    data.writeString(abilityName);
                    // A null callback is sent as a null binder rather than failing, leaving it to
                    // the receiver to treat that case.
                    IBinder binder = null;
                    if (callback != null) {
                        binder = callback.asBinder();
                    }
                    data.writeStrongBinder(binder);
                    boolean status = remote.transact(REGIST_CALLBACK, data, reply, 0);
                    if (!status && Stub.getDefault() != null) {
                        // Returns right after delegating, so the unused reply is never read for an
                        // exception.
                        Stub.getDefault().registerCallback(abilityName, callback);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void unregisterCallback(String abilityName, c callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DECRIPTOR);
                    data.writeString(abilityName);
                    IBinder binder = null;
                    if (callback != null) {
                        binder = callback.asBinder();
                    }
                    // Must send the binder of the same callback object passed at registration,
                    // since only the binder, not the object, crosses the process boundary.
                    data.writeStrongBinder(binder);
                    boolean status = remote.transact(UNREGIST_CALLBACK, data, reply, 0);
                    if (!status && Stub.getDefault() != null) {
                        Stub.getDefault().unregisterCallback(abilityName, callback);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
