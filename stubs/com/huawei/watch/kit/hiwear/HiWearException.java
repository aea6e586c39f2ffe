/*
 * Stand-in for the wearable kit's HiWearException: a failure to talk to the wearable service.
 */
package com.huawei.watch.kit.hiwear;

public class HiWearException extends RuntimeException {
    public HiWearException(String message) {
        super(message);
    }
}
