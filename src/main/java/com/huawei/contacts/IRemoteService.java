package com.huawei.contacts;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder contract of the phone's DefService that a paired watch binds. Holding the link is its
 * whole use: it has no transactions of its own.
 */
public interface IRemoteService extends IInterface {
    abstract class Stub extends Binder implements IRemoteService {
        private static final String DESCRIPTOR = "com.huawei.contacts.IRemoteService";

        private static class Proxy implements IRemoteService {
            private IBinder mRemote;

            Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }
        }

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof IRemoteService)) {
                return new Proxy(binder);
            }
            return (IRemoteService) localInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
