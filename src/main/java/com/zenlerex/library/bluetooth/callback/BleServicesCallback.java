package com.zenlerex.library.bluetooth.callback;

import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * 连接蓝牙设备获取所有服务接口
 */
public interface BleServicesCallback {

    /**
     * 发现服务成功
     */
    void onServicesDiscovered(List<BluetoothGattService> bluetoothGattServiceList);

    /**
     * 查询服务异常
     */
    void onServicesDiscoverFail(Throwable throwable);
}
