/*
 * Binder contract and receiving-side Stub for store change notifications, with four callbacks.
 * onChange and onChangeDevice carry a ChangeNotification inside the parcel; the Sm variants carry
 * a SharedMemory instead. The device variants first carry a device id string. Each callback
 * returns an int, which the Stub writes back to the caller after the no-exception header.
 * DESCRIPTOR and the four codes must match the sender, and unknown codes go to Binder.onTransact.
 */
package com.huawei.distributed.data.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SharedMemory;

import com.huawei.distributed.data.kvstore.common.ChangeNotification;

public interface IKvStoreObserverBinder extends IInterface {
    int onChangeDevice(String deviceId, ChangeNotification notification) throws RemoteException;

    int onChangeDeviceSm(String deviceId, SharedMemory sharedMemory) throws RemoteException;

    int onChange(ChangeNotification notification) throws RemoteException;

    int onChangeSm(SharedMemory sharedMemory) throws RemoteException;

    public abstract static class Stub extends Binder implements IKvStoreObserverBinder {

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
                case TRANSACTION_onChangeDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    // Layout: device id string, an int flag, then the ChangeNotification only when
                    // the flag is non-zero; a zero flag passes null.
                    int _result = onChangeDevice(data.readString(),
                        (0 != data.readInt() ? ChangeNotification.CREATOR.createFromParcel(data) : null));
                    reply.writeNoException();
                    // The reply holds the no-exception header followed by the result, so the
                    // caller reads the status before the int.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_onChangeDeviceSm: {
                    data.enforceInterface(DESCRIPTOR);
                    // The same layout as onChangeDevice, with a SharedMemory rebuilt through its
                    // CREATOR in place of the notification.
                    int _result = onChangeDeviceSm(data.readString(),
                        (0 != data.readInt() ? SharedMemory.CREATOR.createFromParcel(data) : null));
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_onChange: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = onChange(
                        (0 != data.readInt() ? ChangeNotification.CREATOR.createFromParcel(data) : null));
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_onChangeSm: {
                    data.enforceInterface(DESCRIPTOR);
                    // No device id here: the parcel starts directly with the flag for the optional
                    // SharedMemory.
                    int _result = onChangeSm((0 != data.readInt() ? SharedMemory.CREATOR.createFromParcel(data) : null));
                    reply.writeNoException();
                    reply.writeInt(_result);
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

    public static final String DESCRIPTOR = "com.huawei.distributed.data.callback.IKvStoreObserverBinder";

    /**
     * The codes run from FIRST_CALL_TRANSACTION plus 0 to plus 3, in the order declared; the
     * sender must use the same mapping.
     */
    public static final int TRANSACTION_onChangeDevice = (IBinder.FIRST_CALL_TRANSACTION + 0);

    public static final int TRANSACTION_onChangeDeviceSm = (IBinder.FIRST_CALL_TRANSACTION + 1);

    public static final int TRANSACTION_onChange = (IBinder.FIRST_CALL_TRANSACTION + 2);

    public static final int TRANSACTION_onChangeSm = (IBinder.FIRST_CALL_TRANSACTION + 3);
}
