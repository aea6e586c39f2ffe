/*
 * Stand-in for the PowerKit client SDK's connection callback (the device's power-management service).
 */
package com.huawei.android.powerkit;

public interface PowerKitConnection {
    void onServiceConnected();

    void onServiceDisconnected();
}
