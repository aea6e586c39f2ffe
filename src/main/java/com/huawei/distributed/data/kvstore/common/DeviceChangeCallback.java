package com.huawei.distributed.data.kvstore.common;

/**
 * told when a device comes online, goes offline or is renamed
 */
public interface DeviceChangeCallback {
    void onChanged(DeviceInfo deviceInfo, DeviceStatus status);

    void onDeviceNameChanged(String deviceId, String deviceName);
}
