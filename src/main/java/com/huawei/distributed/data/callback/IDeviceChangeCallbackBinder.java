/*
 * Binder contract and receiving-side Stub for device change notifications. Stub.onTransact checks
 * the caller's interface token against DESCRIPTOR, unmarshals the arguments and calls onChanged or
 * onDeviceNameChanged, which a subclass implements. DESCRIPTOR and the transaction codes must
 * match the sender; unknown codes go to Binder.onTransact.
 */
package com.huawei.distributed.data.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.distributed.data.kvstore.common.DeviceInfo;

public interface IDeviceChangeCallbackBinder extends IInterface {
    void onChanged(DeviceInfo deviceInfo, int status) throws RemoteException;

    void onDeviceNameChanged(String deviceId, String deviceName) throws RemoteException;

    public abstract static class Stub extends Binder implements IDeviceChangeCallbackBinder {

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the standard query for the interface name.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // Parcel layout: an int flag (non-zero means a DeviceInfo follows), then the
                    // DeviceInfo, then the status int. Java evaluates arguments left to right, so
                    // the reads happen in the order the sender wrote them.
                    onChanged((0 != data.readInt() ? DeviceInfo.CREATOR.createFromParcel(data) : null),
                        data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDeviceNameChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    onDeviceNameChanged(data.readString(), data.readString());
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

    public static final String DESCRIPTOR = "com.huawei.distributed.data.callback.IDeviceChangeCallbackBinder";

    /**
     * The codes are FIRST_CALL_TRANSACTION plus 0 and plus 1; changing either one routes calls to
     * the wrong case.
     */
    public static final int TRANSACTION_onChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);

    public static final int TRANSACTION_onDeviceNameChanged = (IBinder.FIRST_CALL_TRANSACTION + 1);
}
