package com.huawei.distributed.data.kvstore.common;

/**
 * type of a stored value; getType() is the number that crosses the binder
 */
public enum ValueType {
    INT(0),
    FLOAT(1),
    DOUBLE(2),
    STRING(3),
    BYTE_ARRAY(4);

    private int type;

    ValueType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
