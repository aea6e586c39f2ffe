/*
 * Adapts incoming binder calls about peer device changes to a DeviceChangeCallback. It turns the
 * raw status int into a DeviceStatus, and it logs only the device id as shortened by
 * Utils.interceptDeviceId. A null callback makes both calls do nothing.
 */
package com.huawei.distributed.data.callback;

import com.huawei.distributed.data.kvstore.common.DeviceChangeCallback;
import com.huawei.distributed.data.kvstore.common.DeviceInfo;
import com.huawei.distributed.data.kvstore.common.DeviceStatus;
import com.huawei.distributed.data.utils.Utils;
import com.huawei.distributed.data.utils.log.RSLog;

public class DeviceChangeCallbackBinderImpl extends IDeviceChangeCallbackBinder.Stub {

    private DeviceChangeCallback callback;

    public DeviceChangeCallbackBinderImpl(DeviceChangeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onChanged(DeviceInfo deviceInfo, int status) {
        if (callback != null) {
            RSLog.d("DeviceChangeCallbackBinderImpl",
                "onChanged deviceId: " + Utils.interceptDeviceId(deviceInfo.getId()) + " status: " + status);
            // The status int is mapped through DeviceStatus.get before delivery, so the callback
            // never receives the raw code.
            callback.onChanged(deviceInfo, DeviceStatus.get(status));
        }
    }

    @Override
    public void onDeviceNameChanged(String deviceId, String deviceName) {
        if (callback != null) {
            RSLog.d("DeviceChangeCallbackBinderImpl", "onDeviceNameChanged deviceId: " + Utils.interceptDeviceId(deviceId));
            callback.onDeviceNameChanged(deviceId, deviceName);
        }
    }
}
