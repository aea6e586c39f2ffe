/*
 * Stand-in for HarmonyOS interwork's remote call failure.
 */
package com.huawei.harmonyos.interwork;

public class RemoteException extends Exception {
}
