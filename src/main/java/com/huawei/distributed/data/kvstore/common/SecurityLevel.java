package com.huawei.distributed.data.kvstore.common;

/**
 * security level of a store; the service reports the ordinal, so the order must not change
 */
public enum SecurityLevel {
    NO_LEVEL
}
