/*
 * Chained options for KvManager.getKvStore: each setter returns this, so calls can be strung
 * together. Every flag starts false and kvStoreType starts null.
 */
package com.huawei.distributed.data.kvstore.common;

/**
 * options of a kv store, given when the store is opened
 */
public class Options {
    private boolean createIfMissing;

    private boolean encrypt;

    private boolean backup;

    private boolean autoSync;

    /**
     * Null until setKvStoreType is called; no default type is chosen here.
     */
    private KvStoreType kvStoreType;

    public boolean isCreateIfMissing() {
        return createIfMissing;
    }

    public Options setCreateIfMissing(boolean createIfMissing) {
        this.createIfMissing = createIfMissing;
        return this;
    }

    public Options setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
        return this;
    }

    public Options setBackup(boolean backup) {
        this.backup = backup;
        return this;
    }

    public boolean isAutoSync() {
        return autoSync;
    }

    public Options setAutoSync(boolean autoSync) {
        this.autoSync = autoSync;
        return this;
    }

    public KvStoreType getKvStoreType() {
        return kvStoreType;
    }

    public Options setKvStoreType(KvStoreType kvStoreType) {
        this.kvStoreType = kvStoreType;
        return this;
    }
}
