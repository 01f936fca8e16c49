package com.zenlerex.library.bluetooth.callback;

/**
 * 蓝牙配置接口
 */
public interface BaseConfigCallback {
    /**
     * 蓝牙开关状态切换
     *
     * @param state 蓝牙开关状态
     */
    void onStateSwitch(int state);
}
