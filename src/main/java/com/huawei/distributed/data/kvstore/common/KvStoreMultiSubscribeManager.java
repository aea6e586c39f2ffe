/*
 * Keeps the local observers for one subscribe type and backs all of them with a single remote
 * subscription through one shared binder. The remote subscribe is made when the first observer is
 * added, and the unsubscribe when the last one is removed. When an observer is added, the manager
 * also looks through every manager in the map the caller passes in: it moves the observer out of
 * any other type, then enforces a limit of 8 observers summed across those managers. The add and
 * remove methods are synchronized on the manager instance.
 */
package com.huawei.distributed.data.kvstore.common;

import android.os.RemoteException;

import com.huawei.distributed.data.callback.KvStoreObserverBinderImpl;
import com.huawei.distributed.data.service.IKvStoreBinder;
import com.huawei.distributed.data.utils.log.RSLog;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * kv store multi subscribe manager
 */
public class KvStoreMultiSubscribeManager {
    private static final String TAG = "KvStoreMultiSubscribeManager";

    /**
     * All observers of this subscribe type share the single binder below, so the server sees one
     * subscription per manager. Notifications on binder threads iterate a snapshot of the set.
     */
    private Set<KvStoreObserver> kvStoreObserverSet = new CopyOnWriteArraySet<>();

    /**
     * Single binder registered with the service; on each change it fans the notification out to
     * the local observer set.
     */
    private KvStoreObserverBinderImpl kvStoreObserverBinder = new KvStoreObserverBinderImpl(new KvStoreObserver() {
        @Override
        public void onChange(ChangeNotification notification) {
            if (kvStoreObserverSet.size() == 0) {
                return;
            }
            // With one observer, the original notification is passed on. With several, each
            // observer gets its own ChangeNotification built from the original, so none of them
            // shares an instance with another.
            if (kvStoreObserverSet.size() == 1) {
                kvStoreObserverSet.forEach(x -> x.onChange(notification));
            } else {
                kvStoreObserverSet.forEach(x -> x.onChange(new ChangeNotification(notification)));
            }
        }
    });

    /**
     * The type code sent in the remote subscribe call; it is fixed at construction.
     */
    private SubscribeType subscribeType;

    public KvStoreMultiSubscribeManager(SubscribeType subscribeType) {
        RSLog.i(TAG, "con. SubscribeType:" + subscribeType);
        this.subscribeType = subscribeType;
    }

    public int getKvStoreObserverSize() {
        return kvStoreObserverSet.size();
    }

    public Set<KvStoreObserver> getKvStoreObserverSet() {
        // Returns the live concurrent set itself, not a snapshot; other managers use it to check
        // membership during addKvStoreSubscribe.
        return kvStoreObserverSet;
    }

    public synchronized void addKvStoreSubscribe(KvStoreObserver kvStoreObserver, IKvStoreBinder proxy,
        Map<SubscribeType, KvStoreMultiSubscribeManager> kvStoreMultiSubscribeManagerMap)
        throws KvStoreException {
        // Adding an observer that is already in this manager is a no-op, and it makes no remote
        // call.
        if (kvStoreObserverSet.contains(kvStoreObserver)) {
            RSLog.w(TAG, "addKvStoreSubscribe already registered. SubscribeType:" + subscribeType + ". kvStoreObserver:"
                + kvStoreObserver + ".");
            return;
        }

        int size = 0;
        for (Map.Entry<SubscribeType, KvStoreMultiSubscribeManager> kvStoreMultiSubscribeManagerEntry : kvStoreMultiSubscribeManagerMap
            .entrySet()) {
            if (kvStoreMultiSubscribeManagerEntry.getValue().getKvStoreObserverSet().contains(kvStoreObserver)) {
                RSLog.w(TAG,
                    "addKvStoreSubscribe already registered other subscribeType. Source SubscribeType:"
                        + kvStoreMultiSubscribeManagerEntry.getKey() + ". Now SubscribeType" + subscribeType
                        + ". kvStoreObserver:" + kvStoreObserver + ".");
                // The observer is moved, not copied: removing it from the other type can
                // unsubscribe that manager's binder if the observer was its last one.
                kvStoreMultiSubscribeManagerEntry.getValue()
                    .removeKvStoreSubscribe(kvStoreObserver, proxy, kvStoreMultiSubscribeManagerMap);
            }
            // The count is read after any removal above, so a moved observer frees its old slot.
            // For example, with A holding 3 observers including X and B holding 4, adding X to B
            // leaves A with 2, for a sum of 6.
            size += kvStoreMultiSubscribeManagerEntry.getValue().getKvStoreObserverSize();
        }

        // The sum covers the managers in the passed map, so 8 observers already present blocks a
        // ninth. DB_ERROR is thrown here before any remote call is made.
        if (size >= 8) {
            RSLog.e(TAG, "addKvStoreSubscribe max size. kvStoreObserver:" + kvStoreObserver);
            throw new KvStoreException(KvStoreErrorCode.DB_ERROR);
        }

        RSLog.i(TAG, "addKvStoreSubscribe. SubscribeType:" + subscribeType + ". Observer size:" + kvStoreObserverSet.size()
            + ". kvStoreObserver:" + kvStoreObserver + ".");

        // Captured before the add, so the remote subscribe happens only for the first observer of
        // this type. The observer is added only once that subscribe has not thrown.
        boolean needSubscribe = kvStoreObserverSet.isEmpty();

        if (needSubscribe) {
            addSubscribe(proxy);
        }
        kvStoreObserverSet.add(kvStoreObserver);
    }

    private void addSubscribe(IKvStoreBinder proxy) throws KvStoreException {
        try {
            RSLog.i(TAG, "addKvStoreSubscribe. proxy subscribe.");
            // The shared binder is sent together with this manager's type code; a non-zero result
            // throws the mapped KvStoreException, and the observer is then not added.
            int errorCode = proxy.subscribe(subscribeType.getType(), kvStoreObserverBinder);
            KvStoreException.mappingErrorCode(errorCode, "subscribe failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "subscribe remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "subscribe remote error");
        }
    }

    public synchronized void removeKvStoreSubscribe(KvStoreObserver kvStoreObserver, IKvStoreBinder proxy,
        Map<SubscribeType, KvStoreMultiSubscribeManager> kvStoreMultiSubscribeManagerMap)
        throws KvStoreException {
        // Removing an observer that is not registered is a no-op, and it makes no remote call.
        if (!kvStoreObserverSet.contains(kvStoreObserver)) {
            RSLog.i(TAG, "removeKvStoreSubscribe not registered. SubscribeType:" + subscribeType + ". kvStoreObserver:"
                + kvStoreObserver + ".");
            return;
        }
        RSLog.i(TAG, "removeKvStoreSubscribe. SubscribeType" + subscribeType + ". kvStoreObserver:" + kvStoreObserver
            + ".");

        // The observer is dropped before the remote call, so it stays removed locally even if the
        // unsubscribe below throws.
        kvStoreObserverSet.remove(kvStoreObserver);
        // Only this manager's own observers count, as each manager subscribed its binder itself.
        int size = kvStoreObserverSet.size();

        // The remote unsubscribe happens once this manager holds no observer.
        if (size == 0) {
            try {
                RSLog.i(TAG, "removeKvStoreSubscribe. proxy unSubscribe.");
                int errorCode = proxy.unSubscribe(kvStoreObserverBinder);
                KvStoreException.mappingErrorCode(errorCode, "unSubscribe failed");
            } catch (RemoteException e) {
                RSLog.e(TAG, "unSubscribe remote error " + e.getMessage());
                throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "unSubscribe remote error");
            }
        }
    }
}
