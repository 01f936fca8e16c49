package com.zenlerex.library.bluetooth.callback;

/**
 * 蓝牙开启状态接口
 */
public interface BleStateSwitchCallback {
    /**
     * 蓝牙开启状态
     */
    void onStateChange(boolean on);
}
