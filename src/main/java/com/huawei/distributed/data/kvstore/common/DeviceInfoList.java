/*
 * Keeps the given list by reference, with no copy or null check, so getDeviceInfoList can return
 * null.
 */
package com.huawei.distributed.data.kvstore.common;

import java.util.List;

/**
 * the devices the service reports
 */
public class DeviceInfoList {
    private List<DeviceInfo> deviceInfoList;

    public DeviceInfoList(List<DeviceInfo> deviceInfoList) {
        this.deviceInfoList = deviceInfoList;
    }

    public List<DeviceInfo> getDeviceInfoList() {
        return deviceInfoList;
    }
}
