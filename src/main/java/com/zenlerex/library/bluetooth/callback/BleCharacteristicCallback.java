/*
 * Groups four listener interfaces for GATT characteristic work: reading, writing, enabling
 * notifications and watching value changes. Each pairs a result method with a failure method that
 * takes a Throwable, so one object handles both outcomes. A read returns raw bytes, while a change
 * delivers the whole BluetoothGattCharacteristic, whose value the listener reads itself.
 */
package com.zenlerex.library.bluetooth.callback;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Holds no state or methods and only serves as a namespace for the nested interfaces.
 */
public class BleCharacteristicCallback {
    /**
     * 读取BleCharacteristic命令读取
     */
    public interface BleReadCharacteristicCallback {
        /**
         * 读取BleCharacteristic命令读取成功
         */
        void readCharacteristicSuccess(byte[] data);

        /**
         * 读取BleCharacteristic命令读取失败
         */
        void readCharacteristicFail(Throwable throwable);
    }


    /**
     * 向BleCharacteristic写入命令
     */
    public interface BleWriteCharacteristicCallback {
        /**
         * 向BleCharacteristic写入命令设置成功
         */
        void writeCharacteristicSuccess();

        /**
         * 向BleCharacteristic写入命令设置异常
         */
        void writeCharacteristicFail(Throwable throwable);
    }

    /**
     * 向BleCharacteristic写入通知
     */
    public interface BleNotificationCharacteristicCallback {
        /**
         * 向BleCharacteristic写入通知设置成功
         */
        void setCharsNotificationSuccess();

        /**
         * 向BleCharacteristic写入通知设置失败
         */
        void setCharsNotificationFail(Throwable throwable);
    }


    /**
     * 监听BleCharacteristic命令数据的改变
     */
    public interface BleCharacteristicChangeCallback {
        /**
         * BleCharacteristic数据改变
         */
        void onCharacteristicChange(BluetoothGattCharacteristic bluetoothGattCharacteristic);

        /**
         * 监听BleCharacteristic设置异常
         */
        void setListenerFail(Throwable throwable);
    }


}
