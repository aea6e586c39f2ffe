package com.huawei.distributed.data.kvstore.common;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The value of an Entry: its type and its bytes as the service stores them (int, float and double
 * big-endian, strings UTF-8).
 */
public class Value {
    private ValueType type;

    private byte[] data;

    public Value(ValueType type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public ValueType getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    public int getInt() {
        return ByteBuffer.wrap(data).getInt();
    }

    public float getFloat() {
        return ByteBuffer.wrap(data).getFloat();
    }

    public double getDouble() {
        return ByteBuffer.wrap(data).getDouble();
    }

    public String getString() {
        return new String(data, StandardCharsets.UTF_8);
    }

    public byte[] getByteArray() {
        return data;
    }
}
