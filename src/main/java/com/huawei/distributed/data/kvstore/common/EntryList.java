package com.huawei.distributed.data.kvstore.common;

import java.util.List;

/**
 * A list of entries: the batch of putBatch, and the out parameter that the service fills on a
 * prefix read.
 */
public class EntryList {
    private List<Entry> entries;

    public EntryList() {
    }

    public EntryList(List<Entry> entries) {
        this.entries = entries;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }
}
