/*
 * Tests the adapter-level part of BleManager: behaviour before init, the first init, the Bluetooth
 * on/off switch answered by state broadcasts, BLE feature detection and LE scanning. Before each
 * test, RxJava's io scheduler and the Android main-thread scheduler are routed to the trampoline,
 * so work the library schedules runs on the calling thread before the assertions. Robolectric
 * plays the system side through broadcasts sent by the application, package-manager features, and
 * an adapter shadow that records the service UUID filter handed to startLeScan.
 */
package com.zenlerex.library.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/**
 * Jobs 1 to 4. BleManager keeps the first context for the life of the process, and Robolectric
 * keeps static state across the tests of a class (each class runs in a JVM of its own) while it
 * drops the receivers of the tests before: so the names fix the order, and the first two tests are
 * the one before init and the one in which init first runs.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BleManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();

    @Before
    public void immediateSchedulers() {
        // The trampoline runs each scheduled task on the calling thread, so callbacks are recorded
        // before take() is called.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void resetSchedulers() {
        // Dropping the handlers means no later test inherits the trampoline without setting it
        // itself.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    @Test
    public void aConnectFailsBeforeInit() {
        // The device comes from the default adapter because init has not yet run in this class.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BleManager.getInstance().connectDevice(device, false, recorder);
        // Connecting before init fails at once.
        assertEquals(Collections.singletonList("connectFail"), recorder.take());
    }

    @Test
    public void bSwitchAnswersWhenTheSystemReportsTheState() {
        BleManager manager = BleManager.getInstance().init(app);
        shadowOf(manager.getAdapter()).setEnabled(false);
        // The adapter is switched on at once (isEnableBlueTooth is true), but the callback waits
        // for the STATE_ON broadcast; TURNING_ON records nothing.
        manager.enableBlueTooth(recorder);
        assertTrue(manager.isEnableBlueTooth());
        sendState(BluetoothAdapter.STATE_TURNING_ON);
        assertEquals(Collections.emptyList(), recorder.take());
        sendState(BluetoothAdapter.STATE_ON);
        assertEquals(Collections.singletonList("on=true"), recorder.take());

        // Switching off works the same way: nothing is reported until STATE_OFF is broadcast.
        manager.disableBluetooth(recorder);
        assertFalse(manager.isEnableBlueTooth());
        assertEquals(Collections.emptyList(), recorder.take());
        sendState(BluetoothAdapter.STATE_OFF);
        assertEquals(Collections.singletonList("on=false"), recorder.take());
    }

    private void sendState(int state) {
        // Broadcasts an adapter state change and then runs the main looper, so registered
        // receivers get it before the test checks.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initFindsTheAdapterAndBleSupport() {
        BleManager manager = BleManager.getInstance().init(app);
        // Later init calls return the same instance and ignore their argument, even null.
        assertSame(manager, BleManager.getInstance().init(null));
        assertSame(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter(), manager.getAdapter());
        // isSupportBle follows the package manager's BLE feature and reflects a change made
        // between calls.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(manager.isSupportBle());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(manager.isSupportBle());
    }

    @Test
    public void switchAnswersAtOnceWhenAlreadyInThatState() {
        BleManager manager = BleManager.getInstance().init(app);
        // When the adapter is already in the asked state, the callback answers at once without any
        // broadcast.
        shadowOf(manager.getAdapter()).setEnabled(true);
        manager.enableBlueTooth(recorder);
        shadowOf(manager.getAdapter()).setEnabled(false);
        manager.disableBluetooth(recorder);
        assertEquals(Arrays.asList("on=true", "on=false"), recorder.take());
    }

    @Implements(BluetoothAdapter.class)
    public static class FilterRecordingAdapter extends ShadowBluetoothAdapter {
        /**
         * Static, so the test can read it without holding the shadow instance.
         */
        static UUID[] filter;

        @Implementation
        protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
            filter = serviceUuids;
            return super.startLeScan(serviceUuids, callback);
        }
    }

    @Test
    @Config(shadows = FilterRecordingAdapter.class)
    public void scanReportsEachDeviceOnceAndHandsOnTheFilter() {
        BleManager manager = BleManager.getInstance().init(app);
        BluetoothAdapter adapter = manager.getAdapter();
        shadowOf(adapter).setEnabled(true);
        UUID[] uuids = {UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")};
        manager.scanDeviceByUuids(uuids, recorder);
        // The filter reaches the platform unchanged.
        assertArrayEquals(uuids, FilterRecordingAdapter.filter);
        BluetoothDevice first = adapter.getRemoteDevice("00:11:22:33:44:01");
        BluetoothDevice second = adapter.getRemoteDevice("00:11:22:33:44:02");
        BluetoothAdapter.LeScanCallback platform = shadowOf(adapter).getSingleLeScanCallback();
        platform.onLeScan(first, -50, new byte[0]);
        // The repeat of first, at a different signal strength, is not reported again.
        platform.onLeScan(first, -48, new byte[0]);
        platform.onLeScan(second, -60, new byte[0]);
        assertEquals(Arrays.asList("scanStart", "found " + first, "found " + second), recorder.take());
        manager.disableScanDevice();
    }

    @Test
    public void stopScanReportsOnlyThisScansDevices() {
        BleManager manager = BleManager.getInstance().init(app);
        BluetoothAdapter adapter = manager.getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice first = adapter.getRemoteDevice("00:11:22:33:44:01");
        BluetoothDevice second = adapter.getRemoteDevice("00:11:22:33:44:02");
        manager.scanDevice(recorder);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(first, -50, new byte[0]);
        // Stopping removes the library's scan callback from the adapter.
        manager.disableScanDevice();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        manager.scanDevice(recorder);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(second, -50, new byte[0]);
        manager.disableScanDevice();
        // Each stop lists only the devices of its own scan; the second stop names second alone.
        assertEquals(Arrays.asList("scanStart", "found " + first, "scanStop[" + first + "]",
                "scanStart", "found " + second, "scanStop[" + second + "]"), recorder.take());
    }
}
