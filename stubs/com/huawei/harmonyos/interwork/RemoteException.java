/*
 * Stand-in for HarmonyOS interwork's remote call failure:
 * smallest compiling version, written for the cloud sync run (SqlHelper reaches DdsSyncManager through
 * ContactLocalBuilderEx and KvManagerSingleton); the device-sync issue owns it.
 */
package com.huawei.harmonyos.interwork;

public class RemoteException extends Exception {
}
