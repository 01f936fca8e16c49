/*
 * Implements every library callback interface the tests use and turns each call into one text
 * entry, so a test can compare the exact order of events with a list of expected strings. Byte
 * data is written as uppercase hex and devices by their toString. take() hands back the entries
 * made since the previous take() and clears them, so each assertion sees only the events that
 * followed it.
 */
package com.zenlerex.library.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.zenlerex.library.bluetooth.callback.BleCharacteristicCallback;
import com.zenlerex.library.bluetooth.callback.BleScanCallback;
import com.zenlerex.library.bluetooth.callback.BleServicesCallback;
import com.zenlerex.library.bluetooth.callback.BleStateSwitchCallback;
import com.zenlerex.library.bluetooth.callback.ConnectDeviceCallback;
import com.zenlerex.library.bluetooth.util.BleDataUtils;

import java.util.ArrayList;
import java.util.List;

/** Takes every callback of the library and writes down, in order, what it was told. */
class Recorder implements BleStateSwitchCallback, BleScanCallback, ConnectDeviceCallback, BleServicesCallback,
        BleCharacteristicCallback.BleReadCharacteristicCallback,
        BleCharacteristicCallback.BleWriteCharacteristicCallback,
        BleCharacteristicCallback.BleNotificationCharacteristicCallback,
        BleCharacteristicCallback.BleCharacteristicChangeCallback {

    final List<String> events = new ArrayList<>();

    /** Returns what was recorded since the last call. */
    List<String> take() {
        // Copies before clearing, so later events leave the returned list unchanged.
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    @Override public void onStateChange(boolean on) { events.add("on=" + on); }

    @Override public void onScanStart() { events.add("scanStart"); }

    /**
     * The list's toString gives the bracketed form, such as "scanStop[" + device + "]", that the
     * scan tests expect.
     */
    @Override public void onScanStop(List<BluetoothDevice> devices) { events.add("scanStop" + devices); }

    @Override public void onFindDevice(BluetoothDevice device) { events.add("found " + device); }

    @Override public void connectSuccess(BluetoothGatt gatt) { events.add("connected"); }

    @Override public void connectFail(Throwable throwable) { events.add("connectFail"); }

    @Override public void onServicesDiscovered(List<BluetoothGattService> services) {
        // One entry per service, in the order given, so discovering one service yields a single
        // "service <uuid>".
        for (BluetoothGattService service : services) {
            events.add("service " + service.getUuid());
        }
    }

    @Override public void onServicesDiscoverFail(Throwable throwable) { events.add("discoverFail"); }

    @Override public void readCharacteristicSuccess(byte[] data) { events.add("read " + BleDataUtils.bytesToHex(data)); }

    @Override public void readCharacteristicFail(Throwable throwable) { events.add("readFail"); }

    @Override public void writeCharacteristicSuccess() { events.add("written"); }

    @Override public void writeCharacteristicFail(Throwable throwable) { events.add("writeFail"); }

    @Override public void setCharsNotificationSuccess() { events.add("notifying"); }

    @Override public void setCharsNotificationFail(Throwable throwable) { events.add("notifyFail"); }

    @Override public void onCharacteristicChange(BluetoothGattCharacteristic characteristic) {
        // Records the value held at the time of the call; an empty value would give "changed "
        // with nothing after it.
        events.add("changed " + BleDataUtils.bytesToHex(characteristic.getValue()));
    }

    @Override public void setListenerFail(Throwable throwable) { events.add("listenFail"); }
}
