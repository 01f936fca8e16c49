/*
 * Keeps one process-wide GATT connection to a single BLE device and turns the platform's
 * asynchronous GATT calls into per-operation listener calls. The read, write, discovery and
 * notification methods each store their listener in a field, check the connection and start the
 * platform call; the result arrives later on mBluetoothGattCallback, which reports it to that
 * stored listener. init must run first: onConnectionStateChange drives isConnected, and
 * discoverServices fills the characteristic cache that getCharacteristicByUuid searches. Writes
 * over 20 bytes go out as 20-byte chunks, each started by the previous write's acknowledgement,
 * while writeListDataCharacteristic sends its entries one by one, moving on only when the device
 * notifies.
 */
package com.zenlerex.library.bluetooth.Service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.zenlerex.library.bluetooth.callback.BleCharacteristicCallback;
import com.zenlerex.library.bluetooth.callback.BleServicesCallback;
import com.zenlerex.library.bluetooth.callback.ConnectDeviceCallback;
import com.zenlerex.library.bluetooth.event.BleEvent;
import com.zenlerex.library.bluetooth.rxbus.RxBus;
import com.zenlerex.library.bluetooth.rxbus.RxEvent;
import com.zenlerex.library.bluetooth.util.BleDataUtils;
import com.zenlerex.library.bluetooth.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * 描述: 描述服务客户端
 */
public class BleClientService {
    /**
     * The client characteristic configuration descriptor. A device sends notifications only after
     * the client has written it.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Static and shared by the singleton; null before init and after a disconnect, and replaced on
     * each init.
     */
    private static BluetoothGatt mBluetoothGatt;
    private static BluetoothDevice mTargetDevice;
    /**
     * Set true only by STATE_CONNECTED in onConnectionStateChange; every operation checks it
     * before touching the gatt.
     */
    private boolean isConnected;
    private List<BluetoothGattService> mServices;
    /**
     * Flat list of the characteristics of all discovered services. It is rebuilt on each
     * successful discovery and set to null on disconnect, so the lookup finds nothing until
     * discovery has run.
     */
    private List<BluetoothGattCharacteristic> mCharacteristics = new ArrayList<>();
    private Context mContext;

    /**
     * -1 means no chunked write is in progress; otherwise it is the index in packets of the chunk
     * last sent. Only writes over 20 bytes set it, so a short write leaves it at -1.
     */
    private int dataIndex = -1;
    private List<byte[]> packets;

    /**
     * Entries still to be sent by writeListDataCharacteristic; arrayIndex is the entry last
     * written, -1 when no list is being sent.
     */
    private List<byte[]> arrayBytes = new ArrayList<>();
    private int arrayIndex = -1;
    private BluetoothGattCharacteristic arrayCharacteristic;

    /**
     * Each listener field holds the one from the latest call of its method, so a second call
     * before the first result arrives replaces the first listener, which then gets no result.
     */
    private ConnectDeviceCallback mConnectCallback;
    private BleServicesCallback mBleServicesCallback;
    private BleCharacteristicCallback.BleReadCharacteristicCallback mReadCharacteristicCallback;
    private BleCharacteristicCallback.BleWriteCharacteristicCallback mWriteCharacteristicCallback;
    private BleCharacteristicCallback.BleNotificationCharacteristicCallback mNotificationCharacteristicCallback;
    private BleCharacteristicCallback.BleCharacteristicChangeCallback mCharacteristicChangeCallback;


    /**
     * The JVM initialises this holder class lazily, on the first getInstance call, and does so
     * once even with concurrent callers.
     */
    private static class BleClientServiceHolder {
        private static final BleClientService BLE_CLIENT_SERVICE = new BleClientService();
    }

    public static BleClientService getInstance() {
        return BleClientServiceHolder.BLE_CLIENT_SERVICE;
    }

    /**
     * 连接设备
     *
     * @param context
     * @param isAutoConnect   是否自动重连
     * @param bleDevice       目标设备
     * @param connectCallback 连接监听
     */
    public void init(Context context, boolean isAutoConnect, BluetoothDevice bleDevice, ConnectDeviceCallback connectCallback) {
        // A previous connection is closed and its state cleared; no disconnect event comes for it.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            disconnectGatt();
        }
        mTargetDevice = bleDevice;
        this.mContext = context;
        this.mConnectCallback = connectCallback;
        // connectGatt returns at once; the outcome comes in onConnectionStateChange, which calls
        // connectSuccess or connectFail on mConnectCallback.
        mBluetoothGatt = mTargetDevice.connectGatt(context, isAutoConnect, mBluetoothGattCallback);
    }

    /**
     * 发现服务
     */
    public void discoverServices(BleServicesCallback bleServicesCallback) {
        LogUtil.d("Start to discover services");
        this.mBleServicesCallback = bleServicesCallback;
        // Without a connection the failure is reported synchronously. The listener is called here
        // without a null check, so it must be non-null; otherwise the result comes in
        // onServicesDiscovered.
        if (!isConnected() || mTargetDevice == null || mBluetoothGatt == null) {
            mBleServicesCallback.onServicesDiscoverFail(new Throwable("discover services fail"));
        } else {
            mBluetoothGatt.discoverServices();
        }
    }

    /**
     * Called only for the current gatt, so the closed link and the reset state always belong to
     * the same connection. The offline event carries the device address as its payload.
     */
    private void onStateDisConnected(BluetoothGatt gatt) {
        LogUtil.d("Ble Connection is broken.");
        //断开连接释放资源
        gatt.close();
        mBluetoothGatt = null;
        mCharacteristics = null;
        isConnected = false;
        // A split or list write cut off by the drop ends here, so writes are accepted again.
        dataIndex = -1;
        arrayBytes = new ArrayList<>();
        arrayIndex = -1;
        // 向上层广播 蓝牙连接断开事件
        RxBus.getDefault().post(RxEvent.createEnumEvent(BleEvent.ON_DEVICE_OFFLINE, gatt.getDevice().getAddress()));
    }


    /**
     * 读取数据
     *
     * @param characteristic
     * @param characteristicCallback 读取特征监听
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic, BleCharacteristicCallback.BleReadCharacteristicCallback characteristicCallback) {
        this.mReadCharacteristicCallback = characteristicCallback;
        // Same guard as the other operations; the listener must be non-null, since it is called
        // here unchecked.
        if (!isConnected() || mTargetDevice == null || mBluetoothGatt == null) {
            mReadCharacteristicCallback.readCharacteristicFail(new Throwable("read characteristic fail"));
            LogUtil.d("read characteristic fail");
        } else {
            LogUtil.d("start read Characteristic");
            // The value arrives in onCharacteristicRead, which hands characteristic.getValue() to
            // the stored listener.
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    }

    /**
     * 写数据
     *
     * @param bytes
     * @param characteristic
     * @param characteristicCallback 写特征监听
     */
    public void writeCharacteristic(byte[] bytes, BluetoothGattCharacteristic characteristic, BleCharacteristicCallback.BleWriteCharacteristicCallback characteristicCallback) {
        this.mWriteCharacteristicCallback = characteristicCallback;
        if (!isConnected() || mTargetDevice == null || mBluetoothGatt == null) {
            LogUtil.d("write characteristic fail");
            mWriteCharacteristicCallback.writeCharacteristicFail(new Throwable("write characteristic fail"));
        } else {
            //判断状态是否为初始状态
            if (dataIndex != -1) {
                LogUtil.d("the gatt is writing characteristic!");
                mWriteCharacteristicCallback.writeCharacteristicFail(new Throwable("the gatt is writing characteristic !"));
                return;
            }
            LogUtil.d("start write Characteristic");
            // 20 bytes is the payload of one write at the default ATT MTU of 23, minus the 3-byte
            // header.
            if (bytes.length > 20) {
                packets = new ArrayList<>();

                // 0 marks chunk 0 as sent; onCharacteristicWrite advances it on each successful
                // acknowledgement.
                dataIndex = 0;
                byte[] firstBytes = Arrays.copyOfRange(bytes, 0, 20);

                // For 45 bytes, ceil(2.25) gives 3 chunks, [0,20), [20,40) and [40,45); for 40
                // bytes it gives 2 full chunks. The last chunk always ends at bytes.length.
                int size = (int) Math.ceil(bytes.length / 20.0);

                for (int index = 0; index < size; index++) {
                    byte[] newBytes;
                    if (index == size - 1) {
                        newBytes = Arrays.copyOfRange(bytes, index * 20, bytes.length);
                    } else {
                        newBytes = Arrays.copyOfRange(bytes, index * 20, index * 20 + 20);
                    }
                    packets.add(newBytes);
                }
                // firstBytes holds the same bytes as packets.get(0), so chunk 0 goes out here and
                // the callback starts at index 1.
                characteristic.setValue(firstBytes);
                // A write that the stack refuses, e.g. while another operation is pending, is never
                // acknowledged, so it takes the failed-acknowledgement path at once.
                if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
                    // The failure branch of onCharacteristicWrite resets the chunk and list state
                    // and reports writeCharacteristicFail.
                    mBluetoothGattCallback.onCharacteristicWrite(mBluetoothGatt, characteristic, BluetoothGatt.GATT_FAILURE);
                }
            } else {
                // A single write; its acknowledgement finds dataIndex at -1 and reports success
                // directly.
                characteristic.setValue(bytes);
                if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
                    mBluetoothGattCallback.onCharacteristicWrite(mBluetoothGatt, characteristic, BluetoothGatt.GATT_FAILURE);
                }
            }
        }
    }

    //连续发送数据
    public void writeListDataCharacteristic(List<byte[]> list, BluetoothGattCharacteristic characteristic, BleCharacteristicCallback.BleWriteCharacteristicCallback characteristicCallback) {
        this.mWriteCharacteristicCallback = characteristicCallback;
        if (!isConnected() || mTargetDevice == null || mBluetoothGatt == null) {
            LogUtil.d("write characteristic fail");
            mWriteCharacteristicCallback.writeCharacteristicFail(new Throwable("write characteristic fail"));
        } else {
            //判断状态是否为初始状态
            if (dataIndex != -1) {
                LogUtil.d("the gatt is writing characteristic !");
                mWriteCharacteristicCallback.writeCharacteristicFail(new Throwable("the gatt is writing characteristic !"));
                return;
            }
            LogUtil.d("start write ListData Characteristic");
            // The list must be non-empty, since get(0) throws IndexOutOfBoundsException on an
            // empty list.
            arrayBytes = list;
            arrayCharacteristic = characteristic;
            //数组初始索引
            arrayIndex = 0;
            // Going through writeCharacteristic means entries over 20 bytes are also chunked.
            // Later entries are sent from onCharacteristicChanged when the device notifies, so the
            // device must answer each entry with a notification and a change listener must be set.
            writeCharacteristic(arrayBytes.get(0), characteristic, characteristicCallback);
        }
    }

    /**
     * 设置特性通知
     *
     * @param bluetoothGattCharacteristic
     * @param enabled
     * @param characteristicCallback      特性通知监听
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic bluetoothGattCharacteristic, boolean enabled, BleCharacteristicCallback.BleNotificationCharacteristicCallback characteristicCallback) {
        this.mNotificationCharacteristicCallback = characteristicCallback;
        if (!isConnected() || mTargetDevice == null || mBluetoothGatt == null) {
            LogUtil.d("set characteristic notification fail");
            mNotificationCharacteristicCallback.setCharsNotificationFail(new Throwable("set characteristic notification fail"));
        } else {
            LogUtil.d("start set CharacteristicNotification");
            // With a configuration descriptor, the result comes in onDescriptorWrite once the device
            // has acknowledged the descriptor write.
            BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            // This only registers the characteristic locally, so that its notifications reach
            // onCharacteristicChanged; the device itself is told through the descriptor.
            if (!mBluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, enabled)) {
                mNotificationCharacteristicCallback.setCharsNotificationFail(new Throwable("set characteristic notification fail"));
            } else if (descriptor != null) {
                descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                if (!mBluetoothGatt.writeDescriptor(descriptor)) {
                    // The failure path reports setCharsNotificationFail and clears the listener,
                    // just as a failed acknowledgement from the device would.
                    mBluetoothGattCallback.onDescriptorWrite(mBluetoothGatt, descriptor, BluetoothGatt.GATT_FAILURE);
                }
            } else if (mNotificationCharacteristicCallback != null) {
                //设置成功回调
                mNotificationCharacteristicCallback.setCharsNotificationSuccess();
                // Cleared so that a later onDescriptorWrite cannot report to this listener a
                // second time.
                mNotificationCharacteristicCallback = null;
            }
        }
    }

    /**
     * Only stores the listener, which onCharacteristicChanged calls for each non-empty
     * notification. Without a connection the failure is reported but the listener stays stored.
     */
    public void setCharacteristicChangeListener(BleCharacteristicCallback.BleCharacteristicChangeCallback characteristicChangeListener) {
        this.mCharacteristicChangeCallback = characteristicChangeListener;
        if (!isConnected() || mTargetDevice == null || mBluetoothGatt == null) {
            LogUtil.d("set characteristic Listener fail");
            mCharacteristicChangeCallback.setListenerFail(new Throwable("set characteristic Listener fail"));
        }
    }

    /**
     * 获取characteristic
     *
     * @param uuid
     * @return
     */
    public BluetoothGattCharacteristic getCharacteristicByUuid(UUID uuid) {
        // A linear search in discovery order, so when two services hold characteristics with the
        // same UUID, the one from the earlier service is returned.
        if (isConnected() && mTargetDevice != null && mBluetoothGatt != null && mCharacteristics != null) {
            BluetoothGattCharacteristic characteristic = null;
            for (BluetoothGattCharacteristic character : mCharacteristics) {
                if (character.getUuid().equals(uuid)) {
                    characteristic = character;
                    break;
                }
            }
            return characteristic;
        } else {
            return null;
        }
    }

    /**
     * 获取服务
     *
     * @param uuid
     * @return
     */
    public BluetoothGattService getServiceByUUID(UUID uuid) {
        if (isConnected() && mTargetDevice != null && mBluetoothGatt != null) {
            // Looks the service up in the gatt's own discovery result, so this is null until
            // discovery has completed.
            return mBluetoothGatt.getService(uuid);
        } else {
            return null;
        }
    }

    /**
     * 断开连接
     */
    public void disconnectGatt() {
        // Does nothing when there is no connection, which is also how init calls it.
        if (mBluetoothGatt != null) {
            LogUtil.d("disconnectGatt");
            // This only requests the disconnect. Closing the gatt and posting the offline event
            // happen later, when STATE_DISCONNECTED arrives, but by then mBluetoothGatt is already
            // null, or holds a new connection, and then the old gatt is only closed.
            mBluetoothGatt.disconnect();
            mBluetoothGatt = null;
            mCharacteristics = null;
            isConnected = false;
            dataIndex = -1;
            arrayBytes = new ArrayList<>();
            arrayIndex = -1;
        }
    }

    //校验是否有读特征属性
    public boolean isCharacteristicReadable(BluetoothGattCharacteristic pChar) {
        // Each check masks the property bits; writable is true for a write with or without
        // response.
        return ((pChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0);
    }

    //校验是否有写特征属性
    public boolean isCharacteristicWritable(BluetoothGattCharacteristic pChar) {
        return (pChar.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) > 0;
    }

    //校验是否开启通知
    public boolean isCharacteristicNotifiable(BluetoothGattCharacteristic pChar) {
        return (pChar.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY)) > 0;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public BluetoothDevice getmTargetDevice() {
        return mTargetDevice;
    }

    public BluetoothGatt getmBluetoothGatt() {
        return mBluetoothGatt;
    }


    /**
     * One callback instance serves every gatt this class opens, so handlers that care must tell an
     * old connection from the current one.
     */
    private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        //这个函数有三个参数：
        //第一个是BluetoothGatt对象；
        //第二个就是status，这个只要等于BluetoothGatt.GATT_SUCCESS就表示操作成功。
        //第三个参数比较关键，就是新的连接状态。
        //连接状态有这几个：
        //BluetoothProfile.STATE_CONNECTED --> 连接；
        //BluetoothProfile.STATE_DISCONNECTED --> 断开；
        //BluetoothProfile.STATE_CONNECTING --> 正在连接；
        //BluetoothProfile.STATE_DISCONNECTING --> 正在断开。
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED://连接
                    LogUtil.d("Connect success");
                    // Services are not discovered here; callers must call discoverServices after
                    // connectSuccess.
                    isConnected = true;
                    // mConnectCallback is called without a null check; init always sets it before
                    // connecting.
                    mConnectCallback.connectSuccess(gatt);
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    break;
                case BluetoothProfile.STATE_DISCONNECTED://断开
                    // A late event from a link that a new connection has replaced only closes that
                    // old link.
                    if (mBluetoothGatt != null && gatt != mBluetoothGatt) {
                        gatt.close();
                        break;
                    }
                    isConnected = false;
                    onStateDisConnected(gatt);
                    // connectFail reports both a failed connection attempt and a link that dropped
                    // after connecting.
                    mConnectCallback.connectFail(new Throwable("Ble Connection is broken."));
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A fresh list on each success, so a repeated discovery does not duplicate
                // entries.
                mCharacteristics = new ArrayList<>();
                for (BluetoothGattService service : gatt.getServices()) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        mCharacteristics.add(characteristic);
                    }
                }
                //通过监听函数返回结果
                if (mBleServicesCallback != null) {
                    mBleServicesCallback.onServicesDiscovered(gatt.getServices());
                }
            } else {
                LogUtil.d("Services Discover Fail");
                if (mBleServicesCallback != null) {
                    mBleServicesCallback.onServicesDiscoverFail(new Throwable("onServicesDiscoverFail"));
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The reported bytes are the characteristic's value after the read completed.
                byte[] characteristicValuesBytes = characteristic.getValue();
                //通过监听函数返回结果
                if (mReadCharacteristicCallback != null) {
                    mReadCharacteristicCallback.readCharacteristicSuccess(characteristicValuesBytes);
                }
            } else {
                LogUtil.d("read Discover Fail");
                if (mReadCharacteristicCallback != null) {
                    mReadCharacteristicCallback.readCharacteristicFail(new Throwable("readCharacteristicFail"));
                }
            }
        }


        @Override
        //读取设备的信号强度
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.d("Characteristic Write successfully");
                if (mWriteCharacteristicCallback != null) {
                    // For a 45-byte write: the acknowledgement of chunk 0 sets index 1 and sends
                    // chunk 1, the next sets 2 and sends chunk 2, and the third sets 3, which
                    // equals packets.size(), so the state resets and success is reported once.
                    if (dataIndex != -1) {
                        dataIndex++;
                        if (dataIndex < packets.size()) {
                            characteristic.setValue(packets.get(dataIndex));
                            if (!gatt.writeCharacteristic(characteristic)) {
                                // A chunk the stack refuses goes through the failure branch below,
                                // ending the whole chunked write.
                                onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
                            }
                        } else {
                            dataIndex = -1;
                            mWriteCharacteristicCallback.writeCharacteristicSuccess();
                        }
                    } else {
                        dataIndex = -1;
                        mWriteCharacteristicCallback.writeCharacteristicSuccess();
                    }
                }
            } else {
                LogUtil.d("Characteristic Write fail");
                // Any failed write also abandons a list being sent, so the next write or list is
                // accepted.
                dataIndex = -1;
                arrayBytes = new ArrayList<>();
                arrayIndex = -1;
                if (mWriteCharacteristicCallback != null) {
                    mWriteCharacteristicCallback.writeCharacteristicFail(new Throwable("writeCharacteristicFail"));
                }
            }
        }

        @Override
        //接收设备notify回来的数据
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // The value is logged as hex before the empty check, so empty notifications still
            // appear in the log.
            LogUtil.d("Characteristic change:" + BleDataUtils.bytesToHex(characteristic.getValue()));

            if (mCharacteristicChangeCallback != null) {

                // 忽略空数据
                if (characteristic.getValue().length == 0) {
                    return;
                }


                mCharacteristicChangeCallback.onCharacteristicChange(characteristic);
                // 表示连续发送数据
                if (arrayIndex != -1 && arrayIndex < arrayBytes.size() - 1) {
                    arrayIndex = arrayIndex + 1;
                    // This write targets the characteristic passed to writeListDataCharacteristic,
                    // which may differ from the one that notified.
                    writeCharacteristic(arrayBytes.get(arrayIndex), arrayCharacteristic, mWriteCharacteristicCallback);
                } else {
                    arrayBytes = new ArrayList<>();
                    arrayIndex = -1;
                }
            }
        }

        @Override
        //读取设备的描述
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        //写入描述回调
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Only setCharacteristicNotification writes a descriptor; this reports its result.
            if (mNotificationCharacteristicCallback != null) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mNotificationCharacteristicCallback.setCharsNotificationSuccess();
                } else {
                    mNotificationCharacteristicCallback.setCharsNotificationFail(new Throwable("setCharsNotificationFail"));
                }
                mNotificationCharacteristicCallback = null;
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        /**
         * 修改MTU回调.
         */
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }
    };
}
