/*
 * Wraps the Android Bluetooth adapter in one shared instance for setting up Bluetooth, scanning
 * for devices and talking to a connected device. init stores the application context, resolves the
 * adapter and registers a receiver for adapter state broadcasts. That receiver feeds
 * onStateSwitch, which reports on or off to the callback last passed to enableBlueTooth or
 * disableBluetooth. A scan wraps the platform LE scan callback in an RxJava Observable that starts
 * on an io thread and delivers on the main thread. Each device address is reported once, and
 * stopBleScan ends the scan and hands back the collected list. Connection, discovery and
 * characteristic calls go to the BleClientService singleton, with capability checks done here so
 * refusals reach the caller's callback.
 */
package com.zenlerex.library.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.zenlerex.library.bluetooth.Service.BleClientService;
import com.zenlerex.library.bluetooth.callback.BaseConfigCallback;
import com.zenlerex.library.bluetooth.callback.BleCharacteristicCallback;
import com.zenlerex.library.bluetooth.callback.BleScanCallback;
import com.zenlerex.library.bluetooth.callback.BleServicesCallback;
import com.zenlerex.library.bluetooth.callback.BleStateSwitchCallback;
import com.zenlerex.library.bluetooth.callback.ConnectDeviceCallback;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleManager implements BaseConfigCallback {

    /**
     * The holder class is loaded only on the first getInstance call, so the single instance is
     * created lazily, and JVM class initialization guarantees that creation happens once even with
     * concurrent callers.
     */
    private static class BleManagerHolder {
        private final static BleManager BLE_MANAGER = new BleManager();
    }

    public static BleManager getInstance() {
        return BleManagerHolder.BLE_MANAGER;
    }

    /**
     * 上下文对象
     */
    private Context mContext;

    /**
     * Set only by getAdapter and kept there just to obtain the adapter.
     */
    private BluetoothManager mBluetoothManager;

    /**
     * 蓝牙适配器对象
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * handler对象
     */
    private Handler handler = new Handler();

    /**
     * 蓝牙监听蓝牙状态对象
     */
    private BleStateSwitchCallback mBleStateSwitchCallback;

    /**
     * ble搜索监听
     */
    private BleScanCallback mScanCallback;

    /**
     * 判断是否正在搜索
     */
    public boolean isScaning;

    /**
     * 用于存放搜索结果的集合
     */
    private List<BluetoothDevice> devices;

    /**
     * 搜索监听
     */
    private Disposable scanDisposable;

    /**
     * 当前扫描使用的回调，停止扫描时需要传入同一对象
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback;

    /**
     * 初始化部分内容
     * @param context
     */
    public BleManager init(Context context) {
        // Only the application context of the first non-null context is kept, so no screen is
        // held; later init calls with another context are ignored and do not refresh the adapter.
        if (this.mContext == null && context != null) {
            this.mContext = context.getApplicationContext();
            // Every later adapter use reads the cached mBluetoothAdapter from this call; if the
            // device has no adapter it stays null and most operations quietly do nothing.
            this.getAdapter();
            // The system reports adapter state changes by broadcast; they reach onStateSwitch.
            this.mContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing extra defaults to ERROR, which onStateSwitch ignores along with
                    // the TURNING_ON and TURNING_OFF states.
                    onStateSwitch(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
                }
            }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        // Returning this allows chaining, e.g. BleManager.getInstance().init(ctx).isSupportBle().
        return this;
    }

    /**
     * 是否支持ble功能
     */
    public boolean isSupportBle() {
        // Before init there is no context to ask, so the answer is false.
        if (this.mContext != null) {
            return this.mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }
        return false;
    }

    /**
     * 蓝牙适配器对象
     */
    public BluetoothAdapter getAdapter() {
        // Needs mContext to be set by init first; each call queries the system service again and
        // overwrites both cached fields.
        this.mBluetoothManager = (BluetoothManager) this.mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        this.mBluetoothAdapter = this.mBluetoothManager.getAdapter();
        return this.mBluetoothAdapter;
    }

    /**
     * 开启蓝牙
     */
    public void enableBlueTooth(BleStateSwitchCallback bleStateSwitchCallback) {
        // The callback is stored before the adapter check so the later state broadcast can reach
        // it. If the adapter is already on, the answer comes at once. Otherwise enable() only
        // makes a request, and true arrives later through onStateSwitch when STATE_ON is
        // broadcast.
        this.mBleStateSwitchCallback = bleStateSwitchCallback;
        if (this.mBluetoothAdapter != null) {
            if (!this.mBluetoothAdapter.isEnabled()) {
                this.mBluetoothAdapter.enable();
            } else {
                this.mBleStateSwitchCallback.onStateChange(true);
            }
        }
    }

    /**
     * 关闭蓝牙
     */
    public void disableBluetooth(BleStateSwitchCallback bleStateSwitchCallback) {
        // Mirrors enableBlueTooth: false is reported at once if the adapter is already off,
        // otherwise after the STATE_OFF broadcast.
        this.mBleStateSwitchCallback = bleStateSwitchCallback;
        if (this.mBluetoothAdapter != null) {
            if (this.mBluetoothAdapter.isEnabled()) {
                this.mBluetoothAdapter.disable();
            } else {
                this.mBleStateSwitchCallback.onStateChange(false);
            }
        }
    }

    /**
     * 判断蓝牙是否已经开启
     */
    public boolean isEnableBlueTooth() {
        // False both when Bluetooth is off and when no adapter was resolved.
        if (this.mBluetoothAdapter != null) {
            return this.mBluetoothAdapter.isEnabled();
        }
        return false;
    }

    /**
     * 扫描设备
     *
     * @param bleScanCallback
     */
    public void scanDevice(final BleScanCallback bleScanCallback) {
        // A null UUID array makes the scan unfiltered.
        scanDeviceByUuids(null, bleScanCallback);
    }

    /**
     * 根据服务UUID搜索设备
     *
     * @param uuids
     * @param bleScanCallback
     */
    public void scanDeviceByUuids(final UUID[] uuids, final BleScanCallback bleScanCallback) {
        // The callback is replaced before the running-scan check. A second call during a scan
        // therefore starts nothing new, but redirects later onFindDevice and onScanStop calls to
        // the new callback.
        this.mScanCallback = bleScanCallback;
        if (this.isScaning) {
            return;
        }
        // A fresh list per scan, so onScanStop receives only this scan's devices and a list handed
        // out earlier is not cleared.
        this.devices = new ArrayList<>();
        Observable.create(new ObservableOnSubscribe<BluetoothDevice>() {
            @Override
            public void subscribe(final ObservableEmitter<BluetoothDevice> e) throws Exception {
                // Kept in a field because stopLeScan must receive the same callback object that
                // started the scan.
                BleManager.this.mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
                        // The platform calls this for every advertisement received, so one device
                        // arrives many times; the duplicates are dropped in onNext.
                        e.onNext(bluetoothDevice);
                    }
                };
                boolean started;
                if (uuids == null) {
                    started = BleManager.this.mBluetoothAdapter.startLeScan(BleManager.this.mLeScanCallback);
                } else {
                    started = BleManager.this.mBluetoothAdapter.startLeScan(uuids, BleManager.this.mLeScanCallback);
                }
                // A scan the platform refuses, e.g. with Bluetooth off, ends through onError.
                if (!started) {
                    e.tryOnError(new Throwable("start scan fail"));
                }
            }
        }).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BluetoothDevice>() {
            @Override
            public void onSubscribe(Disposable d) {
                // onSubscribe runs on the thread calling scanDeviceByUuids, before the io thread
                // starts the platform scan. isScaning is therefore true and onScanStart has fired
                // by the time the method returns.
                BleManager.this.scanDisposable = d;
                BleManager.this.isScaning = true;
                BleManager.this.mScanCallback.onScanStart();
            }

            @Override
            public void onNext(BluetoothDevice bluetoothDevice) {
                if (BleManager.this.devices == null) {
                    BleManager.this.devices = new ArrayList<>();
                }
                // BluetoothDevice equality compares hardware addresses, so each address is added
                // and reported once per scan.
                if (BleManager.this.devices.contains(bluetoothDevice)) {
                    return;
                } else {
                    BleManager.this.devices.add(bluetoothDevice);
                    if (BleManager.this.mScanCallback != null) {
                        BleManager.this.mScanCallback.onFindDevice(bluetoothDevice);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // A refused start ends here. stopBleScan then reports onScanStop with the devices
                // collected so far, which is empty when the start was refused.
                Log.d("BLE Scan Error", e.toString());
                BleManager.this.stopBleScan();
            }

            @Override
            public void onComplete() {
                BleManager.this.scanDisposable.dispose();
            }
        });
    }

    /**
     * 停止扫描设备
     */
    public void disableScanDevice() {
        // Apart from the error path, this is the only way a scan ends; it keeps running until
        // called.
        this.stopBleScan();
    }

    /**
     * 连接设备
     *
     * @param bluetoothDevice    连接设备
     * @param isAutoConnect      设备断开后是否自动重连
     * @param connectDeviceCallback 监听
     */
    public void connectDevice(BluetoothDevice bluetoothDevice, boolean isAutoConnect,
                              ConnectDeviceCallback connectDeviceCallback) {
        // Without init there is no context, so the failure is reported through the callback
        // instead of being thrown.
        if (this.mContext == null) {
            connectDeviceCallback.connectFail(new Throwable("Context can not be null !!!"));
            return;
        }
        // The connection is held by the BleClientService singleton; every other device method here
        // acts on whatever connection it holds.
        BleClientService.getInstance().init(mContext, isAutoConnect, bluetoothDevice, connectDeviceCallback);
    }

    /**
     * 搜索服务
     * @param bleServicesCallback 服务监听
     */
    public void discoverServices(BleServicesCallback bleServicesCallback) {
        BleClientService.getInstance().discoverServices(bleServicesCallback);
    }

    /**
     * 读取特征值
     *
     * @param bleCharacteristic            特征对象
     * @param bleReadCharacteristicCallback 读回调
     */
    public void readCharacteristic(BluetoothGattCharacteristic bleCharacteristic,
                                   BleCharacteristicCallback.BleReadCharacteristicCallback bleReadCharacteristicCallback) {
        // Checking readability here means an unreadable characteristic fails through the callback
        // without a read request being made.
        if (BleClientService.getInstance().isCharacteristicReadable(bleCharacteristic)) {
            BleClientService.getInstance().readCharacteristic(bleCharacteristic, bleReadCharacteristicCallback);
        } else {
            bleReadCharacteristicCallback.readCharacteristicFail(new Throwable("Characteristic is not readable"));
        }
    }

    /**
     * 写入特征值
     * @param value 写入的数据
     * @param bleCharacteristic 特征值对象
     * @param bleWriteCharacteristicCallback 写回调
     */
    public void writeCharacteristic(byte[] value, BluetoothGattCharacteristic bleCharacteristic,
                                    BleCharacteristicCallback.BleWriteCharacteristicCallback bleWriteCharacteristicCallback) {
        // Same pattern as reading: a characteristic that is not writable fails through the
        // callback and nothing is sent.
        if (BleClientService.getInstance().isCharacteristicWritable(bleCharacteristic)) {
            BleClientService.getInstance().writeCharacteristic(value, bleCharacteristic, bleWriteCharacteristicCallback);
        } else {
            bleWriteCharacteristicCallback.writeCharacteristicFail(new Throwable("Characteristic is not writable"));
        }
    }

    /**
     * 根据UUID写入特征值
     * @param value 写入的内容
     * @param characteristicUUID 特征UUID
     * @param bleWriteCharacteristicCallback 写回调
     */
    public void writeCharacteristicByUUID(byte[] value, UUID characteristicUUID,
                                          BleCharacteristicCallback.BleWriteCharacteristicCallback bleWriteCharacteristicCallback) {
        // An unknown UUID, or one not found on the current connection, yields null and fails
        // before the writability check.
        BluetoothGattCharacteristic bleCharacteristic = BleClientService.getInstance().getCharacteristicByUuid(characteristicUUID);
        if (bleCharacteristic == null) {
            bleWriteCharacteristicCallback.writeCharacteristicFail(new Throwable("Characteristic can not be null"));
            return;
        }
        if (BleClientService.getInstance().isCharacteristicWritable(bleCharacteristic)) {
            BleClientService.getInstance().writeCharacteristic(value, bleCharacteristic, bleWriteCharacteristicCallback);
        } else {
            bleWriteCharacteristicCallback.writeCharacteristicFail(new Throwable("Characteristic is not writable"));
        }
    }


    /**
     * 批量写入特征值
     *
     * @param datas                          数据
     * @param characteristicUUID             特征值UUID
     * @param bleWriteCharacteristicCallback 写回调
     */
    public void writeListDataCharacteristicByUUID(List<byte[]> datas, UUID characteristicUUID,
                                                  BleCharacteristicCallback.BleWriteCharacteristicCallback bleWriteCharacteristicCallback) {
        BluetoothGattCharacteristic bleCharacteristic = BleClientService.getInstance().getCharacteristicByUuid(characteristicUUID);
        if (bleCharacteristic == null) {
            bleWriteCharacteristicCallback.writeCharacteristicFail(new Throwable("Characteristic can not be null"));
            return;
        }
        if (BleClientService.getInstance().isCharacteristicWritable(bleCharacteristic)) {
            // The whole list is passed on in one call; splitting and ordering the writes is left
            // to BleClientService.
            BleClientService.getInstance().writeListDataCharacteristic(datas, bleCharacteristic, bleWriteCharacteristicCallback);
        } else {
            bleWriteCharacteristicCallback.writeCharacteristicFail(new Throwable("Characteristic is not writable"));
        }
    }

    /**
     * 开启通知
     * @param bleCharacteristic 特征值
     * @param enable 是否开启通知
     * @param bleNotificationCharacteristicCallback 通知回调
     */
    public void setCharsNotification(BluetoothGattCharacteristic bleCharacteristic, Boolean enable,
                                     BleCharacteristicCallback.BleNotificationCharacteristicCallback bleNotificationCharacteristicCallback) {
        // Notification changes are only requested for characteristics that report notify support;
        // others fail through the callback.
        if (BleClientService.getInstance().isCharacteristicNotifiable(bleCharacteristic)) {
            BleClientService.getInstance().setCharacteristicNotification(bleCharacteristic,
                    enable, bleNotificationCharacteristicCallback);
        } else {
            bleNotificationCharacteristicCallback.setCharsNotificationFail(new Throwable("Characteristic is not notifiable"));
        }
    }

    /**
     * 特征值改变监听
     * @param bleCharacteristicChangeCallback
     */
    public void setCharacteristicListener(BleCharacteristicCallback.BleCharacteristicChangeCallback bleCharacteristicChangeCallback) {
        BleClientService.getInstance().setCharacteristicChangeListener(bleCharacteristicChangeCallback);
    }

    /**
     * 根据UUID获取特征值对象
     * @param uuid
     */
    public BluetoothGattCharacteristic getCharacteristicByUuid(UUID uuid) {
        return BleClientService.getInstance().getCharacteristicByUuid(uuid);
    }

    /**
     * 根据UUID获取特定的Service
     *
     * @param serviceUUID
     * @return BluetoothGattService
     */
    public BluetoothGattService getServiceByUUID(UUID serviceUUID) {
        return BleClientService.getInstance().getServiceByUUID(serviceUUID);
    }

    /**
     * 手动断开连接
     */
    public void closeGattConnect() {
        BleClientService.getInstance().disconnectGatt();
    }

    /**
     * Broadcasts registered without a handler arrive on the main thread, so the state callback
     * runs there.
     */
    @Override
    public void onStateSwitch(int state) {
        if (this.mBleStateSwitchCallback == null) {
            return;
        }
        // Only the final ON and OFF states are reported, so one enable or disable request produces
        // a single callback.
        if (state == BluetoothAdapter.STATE_ON) {
            this.mBleStateSwitchCallback.onStateChange(true);
        } else if (state == BluetoothAdapter.STATE_OFF) {
            this.mBleStateSwitchCallback.onStateChange(false);
        }
    }

    /**
     * 停止搜索
     */
    private void stopBleScan() {
        // The platform scan is stopped first, even with no scan callback set, so advertisements
        // stop arriving.
        this.mBluetoothAdapter.stopLeScan(this.mLeScanCallback);
        if (this.mScanCallback == null) {
            return;
        }
        // Disposing cancels the subscription so no further onNext calls reach onFindDevice.
        if (this.scanDisposable != null && !this.scanDisposable.isDisposed()) {
            this.scanDisposable.dispose();
        }
        this.isScaning = false;
        // Hands over the list itself; the next scan replaces the field with a new list, so a
        // caller may keep this one.
        this.mScanCallback.onScanStop(this.devices);
    }
}
