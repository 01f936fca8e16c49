/*
 * Runs the library end to end as an app would, printing each step: check that Bluetooth is on,
 * scan, keep the first device found, connect, discover services and write a 45-byte payload.
 * Robolectric's adapter and GATT shadows take the place of the radio, and the test drives the
 * remote side itself. It feeds scan reports into the scan callback the library registered. It adds
 * a service to the shadow GATT before reporting the link up. For the write, it swaps the GATT
 * callback for an empty one so that it can acknowledge each chunk through the library's own
 * callback. The fields chosen and written carry results from the callbacks back to the test body.
 */
package com.zenlerex.library.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.zenlerex.library.bluetooth.callback.BleCharacteristicCallback;
import com.zenlerex.library.bluetooth.callback.BleScanCallback;
import com.zenlerex.library.bluetooth.callback.BleServicesCallback;
import com.zenlerex.library.bluetooth.callback.ConnectDeviceCallback;
import com.zenlerex.library.bluetooth.util.BleDataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.UUID;

/**
 * The library used as an app uses it, with Robolectric as the app's Android and its Bluetooth
 * shadows as the adapter and the remote device, whose replies this class plays.
 * Run it with: mvn -q test -Dtest=BleExample
 */
@RunWith(RobolectricTestRunner.class)
public class BleExample {
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    /**
     * The first device the scan reports; later reports, including a repeat of the same address,
     * leave it unchanged.
     */
    private BluetoothDevice chosen;
    /**
     * Set by either write callback, success or failure; it ends the acknowledgement loop.
     */
    private boolean written;

    @Test
    public void run() throws InterruptedException {
        BleManager manager = BleManager.getInstance().init(RuntimeEnvironment.getApplication());
        BluetoothAdapter adapter = manager.getAdapter();
        // Enables the shadow adapter so the manager sees Bluetooth as on before the scan starts.
        shadowOf(adapter).setEnabled(true);
        System.out.println("Bluetooth on: " + manager.isEnableBlueTooth());

        manager.scanDevice(new BleScanCallback() {
            @Override public void onScanStart() { System.out.println("scan started"); }

            @Override public void onFindDevice(BluetoothDevice device) {
                System.out.println("found " + device.getAddress());
                if (chosen == null) {
                    chosen = device;
                }
            }

            @Override public void onScanStop(List<BluetoothDevice> devices) {
                StringBuilder addresses = new StringBuilder();
                for (BluetoothDevice device : devices) {
                    addresses.append(' ').append(device.getAddress());
                }
                System.out.println("scan stopped with " + devices.size() + " devices:" + addresses);
            }
        });
        // The scan starts on a background thread; the device reports once the adapter scans.
        for (int wait = 0; wait < 500 && shadowOf(adapter).getLeScanCallbacks().isEmpty(); wait++) {
            // Polls every 10 ms, at most 500 times (about five seconds), until the library's scan
            // callback is registered with the adapter.
            Thread.sleep(10);
        }
        // Takes the single scan callback the library registered; reports made through it reach the
        // library as if they came over the air.
        BluetoothAdapter.LeScanCallback air = shadowOf(adapter).getSingleLeScanCallback();
        // Three reports from two devices: the third repeats the first address with a different
        // signal strength, so chosen stays the first device.
        air.onLeScan(adapter.getRemoteDevice("AA:BB:CC:00:00:01"), -40, new byte[0]);
        air.onLeScan(adapter.getRemoteDevice("AA:BB:CC:00:00:02"), -70, new byte[0]);
        air.onLeScan(adapter.getRemoteDevice("AA:BB:CC:00:00:01"), -42, new byte[0]);
        // Runs the work queued on the main looper, where found devices may be delivered, so
        // onFindDevice has set chosen before the scan is stopped.
        shadowOf(Looper.getMainLooper()).idle();
        manager.disableScanDevice();

        manager.connectDevice(chosen, false, new ConnectDeviceCallback() {
            @Override public void connectSuccess(BluetoothGatt gatt) {
                System.out.println("connected to " + gatt.getDevice().getAddress());
            }

            @Override public void connectFail(Throwable throwable) {
                System.out.println("connectFail: " + throwable.getMessage());
            }
        });
        // connectDevice opened a GATT on the shadow device; this test connects only once, so it is
        // the first in the list.
        BluetoothGatt gatt = shadowOf(chosen).getBluetoothGatts().get(0);
        ShadowBluetoothGatt remote = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        // The service is registered before the link is reported up, so the discovery that follows
        // returns it.
        remote.addDiscoverableService(service);
        remote.notifyConnection(chosen.getAddress());

        manager.discoverServices(new BleServicesCallback() {
            @Override public void onServicesDiscovered(List<BluetoothGattService> services) {
                for (BluetoothGattService found : services) {
                    System.out.println("service " + found.getUuid() + " with "
                            + found.getCharacteristics().size() + " characteristic(s)");
                }
            }

            @Override public void onServicesDiscoverFail(Throwable throwable) {
                System.out.println("discovery failed: " + throwable.getMessage());
            }
        });

        // 45 bytes valued 0 to 44, more than one 20-byte chunk, so the write goes out in parts:
        // bytes 0 to 19, then 20 to 39, then 40 to 44.
        byte[] payload = new byte[45];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) i;
        }
        // Keeps the library's GATT callback and gives the shadow an empty one, so the device no
        // longer acknowledges writes by itself; the loop below acknowledges each chunk by hand.
        BluetoothGattCallback library = remote.getGattCallback();
        remote.setGattCallback(new BluetoothGattCallback() { }); // the device answers below
        manager.writeCharacteristicByUUID(payload, WRITE, new BleCharacteristicCallback.BleWriteCharacteristicCallback() {
            @Override public void writeCharacteristicSuccess() {
                written = true;
                System.out.println("write of " + payload.length + " bytes succeeded");
            }

            @Override public void writeCharacteristicFail(Throwable throwable) {
                written = true;
                System.out.println("write failed: " + throwable.getMessage());
            }
        });
        // 45 bytes take three chunks (20, 20 and 5), so the third acknowledgement completes the
        // write, sets written and ends the loop; the cap of 10 stops it if no write callback ever
        // fires.
        for (int chunk = 1; !written && chunk <= 10; chunk++) {
            // The characteristic found by discovery holds the chunk most recently sent, which is
            // printed as what the device received.
            byte[] received = manager.getCharacteristicByUuid(WRITE).getValue();
            System.out.println("device got chunk " + chunk + ": " + received.length + " bytes "
                    + BleDataUtils.bytesToHex(received));
            library.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        }
        // Restores the library's callback so that the disconnect caused by closeGattConnect
        // reaches it.
        remote.setGattCallback(library);
        manager.closeGattConnect();
    }
}
