package com.huawei.distributed.data.client;

/**
 * 数据接口代理的基类
 */
public class BaseProxy {
    /**
     * Static, so one value is shared by all proxies in the process. It is 0 until set.
     */
    private static int apiVersionCode; // 服务端接口版本

    /**
     * get ServiceApi Vesion Code
     *
     * @return int api vesion code
     */
    public static int getServiceApiVesionCode() {
        return apiVersionCode;
    }

    /**
     * set ServiceApi vesion code
     *
     * @param newCode vesion Code
     */
    public static void setServiceApiVesionCode(int newCode) {
        apiVersionCode = newCode;
    }
}
