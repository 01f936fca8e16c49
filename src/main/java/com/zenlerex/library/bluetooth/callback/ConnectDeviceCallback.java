package com.zenlerex.library.bluetooth.callback;

import android.bluetooth.BluetoothGatt;

/**
 * 连接蓝牙设备接口
 */
public interface ConnectDeviceCallback {
    /**
     * 连接蓝牙设备成功
     */
    void connectSuccess(BluetoothGatt bluetoothGatt);
    /**
     * 连接蓝牙设备失败
     */
    void connectFail(Throwable throwable);
}
