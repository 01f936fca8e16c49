package com.zenlerex.library.bluetooth.event;

/**
 * 动作
 */
public enum BleEvent {
    /**
     * 数据改变
     */
    ON_DATA_CHANGE,
    /**
     * 蓝牙设备离线
     */
    ON_DEVICE_OFFLINE
}
