package com.huawei.distributed.data.kvstore.common;

import java.util.List;

/**
 * the entries of a prefix read, fetched page by page
 */
public interface KvStoreResultSet {
    int getRowCount() throws KvStoreException;

    List<Entry> getEntries(int offset, int count) throws KvStoreException;
}
