package com.huawei.distributed.data.utils;

import android.os.SharedMemory;
import android.system.ErrnoException;

import com.huawei.distributed.data.kvstore.common.Entry;
import com.huawei.distributed.data.kvstore.common.KvStoreErrorCode;
import com.huawei.distributed.data.kvstore.common.KvStoreException;
import com.huawei.distributed.data.kvstore.common.Value;
import com.huawei.distributed.data.kvstore.common.ValueType;
import com.huawei.distributed.data.utils.log.RSLog;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes data that is too large for a binder call into a shared memory region, and reads it back.
 * Layout: a string or byte array is its length (int) and its bytes (strings UTF-8); an entry list
 * is its size (int) and per entry the key, the value type ordinal (int) and the value bytes.
 */
public class SharedMemoryHelper {
    private static final String TAG = "SharedMemoryHelper";

    /**
     * payloads above this size go through shared memory; a binder transaction buffer holds 1 MB
     * for all calls of a process
     */
    private static final int LARGE_SIZE = 512 * 1024;

    private static final int INT_SIZE = Integer.BYTES;

    private SharedMemory sharedMemory;

    private ByteBuffer buffer;

    public SharedMemoryHelper(String name, int size) {
        try {
            sharedMemory = SharedMemory.create(name, size);
            buffer = sharedMemory.mapReadWrite();
        } catch (ErrnoException e) {
            RSLog.e(TAG, "create shared memory error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "create shared memory error", e);
        }
    }

    public void writeString(String text) {
        writeByteArray(text.getBytes(StandardCharsets.UTF_8));
    }

    public void writeByteArray(byte[] bytes) {
        buffer.putInt(bytes.length);
        buffer.put(bytes);
    }

    public void writeEntryList(List<Entry> entries) {
        buffer.putInt(entries.size());
        for (Entry entry : entries) {
            writeString(entry.getKey());
            buffer.putInt(entry.getValue().getType().ordinal());
            writeByteArray(entry.getValue().getData());
        }
    }

    public SharedMemory getSharedMemory() {
        return sharedMemory;
    }

    public void releaseMemory() {
        SharedMemory.unmap(buffer);
        sharedMemory.close();
    }

    public static int getBytesSize(String key, byte[] value) {
        return INT_SIZE + key.getBytes(StandardCharsets.UTF_8).length + INT_SIZE + value.length;
    }

    public static int getBytesSize(List<Entry> entries) {
        int size = INT_SIZE;
        for (Entry entry : entries) {
            size += getBytesSize(entry.getKey(), entry.getValue().getData()) + INT_SIZE;
        }
        return size;
    }

    public static boolean isLarge(int size) {
        return size > LARGE_SIZE;
    }

    public static byte[] readByteArray(ByteBuffer byteBuffer) {
        byte[] bytes = new byte[byteBuffer.getInt()];
        byteBuffer.get(bytes);
        return bytes;
    }

    public static List<Entry> readEntryList(ByteBuffer byteBuffer) {
        int size = byteBuffer.getInt();
        List<Entry> entries = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            String key = new String(readByteArray(byteBuffer), StandardCharsets.UTF_8);
            ValueType type = ValueType.values()[byteBuffer.getInt()];
            entries.add(new Entry(key, new Value(type, readByteArray(byteBuffer))));
        }
        return entries;
    }
}
