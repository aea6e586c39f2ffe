/*
 * Stand-in for HarmonyOS interwork's device manager. The device it knows is the paired device of
 * the distributed data service stand-in (DistributedDataService), always online; the distributed
 * environment is set up for that device and refused for any other.
 */
package com.huawei.harmonyos.interwork.abilitykit;

import com.huawei.distributed.data.service.DistributedDataService;
import com.huawei.harmonyos.interwork.DeviceInfo;
import com.huawei.harmonyos.interwork.RemoteException;
import com.huawei.harmonyos.interwork.base.ability.IInitCallBack;

import java.util.ArrayList;
import java.util.List;

public class DeviceManager {
    public static List<DeviceInfo> getDeviceList(int flag) {
        List<DeviceInfo> devices = new ArrayList<>();
        for (com.huawei.distributed.data.kvstore.common.DeviceInfo device
                : DistributedDataService.getInstance().getConnectedDevicesInfo(0).getDeviceInfoList()) {
            devices.add(new DeviceInfo(device.getId(), "PHONE".equals(device.getType())
                    ? DeviceInfo.DeviceType.PHONE : DeviceInfo.DeviceType.WEARABLE));
        }
        return devices;
    }

    public static void initDistributedEnvironment(String deviceId, IInitCallBack callback) throws RemoteException {
        if (isKnown(deviceId)) {
            callback.onInitSuccess(deviceId);
        } else {
            callback.onInitFailure(deviceId, -1);
        }
    }

    public static void unInitDistributedEnvironment(String deviceId, IInitCallBack callback)
            throws RemoteException {
    }

    static boolean isKnown(String deviceId) {
        for (DeviceInfo device : getDeviceList(0)) {
            if (device.getDeviceId().equals(deviceId)) {
                return true;
            }
        }
        return false;
    }
}
