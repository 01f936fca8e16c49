package com.zenlerex.library.bluetooth.callback;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * 扫描设备接口
 */
public interface BleScanCallback {

    /**
     * 开始扫描设备接口
     */
    void onScanStart();

    /**
     * 停止扫描设备接口
     */
    void onScanStop(List<BluetoothDevice> bluetoothDeviceList);

    /**
     * 扫描到设备接口
     *
     * @param bluetoothDevice 蓝牙设备
     */
    void onFindDevice(BluetoothDevice bluetoothDevice);
}
