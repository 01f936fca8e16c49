/*
 * Tests the connected part of BleManager against Robolectric's GATT shadow. Before each test,
 * setUp builds one service with three characteristics whose properties differ and connects to a
 * device that offers it. A Recorder logs every callback as text, which take() returns and clears.
 * Most tests let the shadow answer by itself. holdReplies swaps in an empty callback, so a test
 * can deliver acknowledgements, late disconnects and failures on the library's real callback at
 * the moment it chooses. The tests fix these rules: writes go out in 20-byte chunks, one write at
 * a time, and failures free the next write. List writes are paced by notifications, and lookups
 * see only what discovery found.
 */
package com.zenlerex.library.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Jobs 5 to 14: the connection, with Robolectric's shadows playing the remote device. */
@RunWith(RobolectricTestRunner.class)
public class BleGattTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID DATA = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID STATUS = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID COMMAND = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");

    /**
     * getInstance gives the same manager to every test; init is called on it again by each test
     * instance.
     */
    private final BleManager manager = BleManager.getInstance().init(RuntimeEnvironment.getApplication());
    private final Recorder recorder = new Recorder();
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    /** readable, writable and notifiable */
    private final BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    /** only readable */
    private final BluetoothGattCharacteristic status = new BluetoothGattCharacteristic(STATUS,
            BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    /** only writable, without response */
    private final BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(COMMAND,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    /**
     * The GATT of the newest connection and the shadow that plays its remote device; connect()
     * replaces both.
     */
    private BluetoothGatt gatt;
    private ShadowBluetoothGatt device;

    @Before
    public void setUp() {
        // the client configuration descriptor that a notifiable characteristic has
        data.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        // All three characteristics are in the service before connect() runs, so the shadow offers
        // them once the link is reported.
        service.addCharacteristic(data);
        service.addCharacteristic(status);
        service.addCharacteristic(command);
        connect();
    }

    /**
     * Some tests call connect() more than once on the same address, so the newest GATT is taken
     * from the end of the list.
     */
    private void connect() {
        BluetoothDevice remote = manager.getAdapter().getRemoteDevice(ADDRESS);
        manager.connectDevice(remote, false, recorder);
        List<BluetoothGatt> gatts = shadowOf(remote).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        device = shadowOf(gatt);
        // The service is registered before the link is reported up, so a later discovery finds it;
        // afterwards the recorder holds "connected", which most tests clear first.
        device.addDiscoverableService(service);
        device.notifyConnection(ADDRESS);
    }

    /** The connection outlives a test, as it would outlive a screen: each ends with the link closed. */
    @After
    public void close() {
        manager.closeGattConnect();
    }

    /**
     * Runs discovery and drops everything recorded so far, including the connect event, so later
     * assertions start from an empty list.
     */
    private void discover() {
        manager.discoverServices(recorder);
        recorder.take();
    }

    private BluetoothGattCallback deviceReplies() {
        // The callback currently installed on the shadow; calling it plays a device reply while
        // the shadow still answers by itself.
        return device.getGattCallback();
    }

    /** The device holds its answers from now on; the test plays them on the returned callback. */
    private BluetoothGattCallback holdReplies() {
        // The library's callback is kept and the shadow gets an empty one, so requests sent from
        // now on get no automatic reply.
        BluetoothGattCallback replies = device.getGattCallback();
        device.setGattCallback(new BluetoothGattCallback() { });
        return replies;
    }

    /**
     * Values 0 to count - 1, so chunks can be matched with copyOfRange; for example, bytes(45)
     * splits at 20 and 40.
     */
    private static byte[] bytes(int count) {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = (byte) i;
        }
        return bytes;
    }

    @Test
    public void connectReportsSuccessThenTheDroppedLinkAndLeavesANewLinkAlone() {
        // The only event so far is the connection made in setUp.
        assertEquals(Collections.singletonList("connected"), recorder.take());
        // A live link that drops is reported as connectFail.
        device.notifyDisconnection(ADDRESS);
        assertEquals(Collections.singletonList("connectFail"), recorder.take());
        // the disconnect event of a link closed by hand comes only after a new link is up
        connect();
        // old keeps the GATT about to be closed, and holding its replies keeps its disconnect
        // event back during closeGattConnect.
        BluetoothGatt old = gatt;
        BluetoothGattCallback replies = holdReplies();
        manager.closeGattConnect();
        connect();
        // The held disconnect of the closed GATT arrives once the new link is up; the expected
        // list shows that it gives no connectFail and that discovery on the new link still works.
        replies.onConnectionStateChange(old, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED); // late
        manager.discoverServices(recorder);
        // One "connected" for each connect() after the drop, then the service found on the new
        // link.
        assertEquals(Arrays.asList("connected", "connected", "service " + SERVICE), recorder.take());
    }

    @Test
    public void discoverReportsTheServicesAndFailsOnAFailedStatusOrWhenNotConnected() {
        recorder.take();
        manager.discoverServices(recorder);
        assertEquals(Collections.singletonList("service " + SERVICE), recorder.take());
        // A second reply, this time with a failed status, reaches the same callback as
        // discoverFail.
        deviceReplies().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        assertEquals(Collections.singletonList("discoverFail"), recorder.take());
        device.notifyDisconnection(ADDRESS);
        recorder.take();
        // Once the link has dropped, discovery fails at once.
        manager.discoverServices(recorder);
        assertEquals(Collections.singletonList("discoverFail"), recorder.take());
    }

    @Test
    public void readReportsTheValueAndRefusesAnUnreadableCharacteristic() {
        recorder.take();
        // The read reply carries the characteristic's current value, so setting it first fixes the
        // text "read 12AB".
        data.setValue(new byte[] {0x12, (byte) 0xAB});
        manager.readCharacteristic(data, recorder);
        // command only has write without response, so reading it is refused with readFail.
        manager.readCharacteristic(command, recorder);
        assertEquals(Arrays.asList("read 12AB", "readFail"), recorder.take());
        assertArrayEquals(new byte[] {0x12, (byte) 0xAB}, device.getLatestReadBytes());
    }

    @Test
    public void writeSendsShortPayloadsAtOnceAndRefusesAnUnwritableCharacteristic() {
        recorder.take();
        // 20 bytes fit in one chunk, so the whole payload reaches the device in a single write.
        manager.writeCharacteristic(bytes(20), data, recorder);
        assertArrayEquals(bytes(20), device.getLatestWrittenBytes());
        // status is only readable, so the write fails and the device's last written bytes stay the
        // 20 from before.
        manager.writeCharacteristic(bytes(3), status, recorder);
        assertEquals(Arrays.asList("written", "writeFail"), recorder.take());
        assertArrayEquals(bytes(20), device.getLatestWrittenBytes());
    }

    @Test
    public void longWriteGoesOutInChunksEachAfterTheLastIsAcknowledged() {
        recorder.take();
        BluetoothGattCallback replies = holdReplies();
        manager.writeCharacteristic(bytes(45), data, recorder);
        // Only the first 20 bytes go out before any acknowledgement.
        assertArrayEquals(Arrays.copyOfRange(bytes(45), 0, 20), data.getValue());
        // A second write while the first is still in progress fails at once and leaves the
        // characteristic holding the first chunk.
        manager.writeCharacteristic(bytes(2), data, recorder);
        assertEquals(Collections.singletonList("writeFail"), recorder.take());
        assertArrayEquals(Arrays.copyOfRange(bytes(45), 0, 20), data.getValue());
        // Each successful acknowledgement sends the next chunk: bytes 20 to 39, then 40 to 44.
        replies.onCharacteristicWrite(gatt, data, BluetoothGatt.GATT_SUCCESS);
        assertArrayEquals(Arrays.copyOfRange(bytes(45), 20, 40), data.getValue());
        replies.onCharacteristicWrite(gatt, data, BluetoothGatt.GATT_SUCCESS);
        assertArrayEquals(Arrays.copyOfRange(bytes(45), 40, 45), data.getValue());
        // No "written" yet, because the last chunk is still unacknowledged.
        assertEquals(Collections.emptyList(), recorder.take());
        replies.onCharacteristicWrite(gatt, data, BluetoothGatt.GATT_SUCCESS);
        // The third acknowledgement completes the 45 bytes (20 + 20 + 5), and only then does the
        // write report success.
        assertEquals(Collections.singletonList("written"), recorder.take());
    }

    @Test
    public void failedRefusedOrBrokenWriteFailsAndFreesTheNext() {
        recorder.take();
        BluetoothGattCallback replies = holdReplies();
        manager.writeCharacteristic(bytes(45), data, recorder);
        // A failed acknowledgement ends the write with writeFail and lets the next write start at
        // once.
        replies.onCharacteristicWrite(gatt, data, BluetoothGatt.GATT_FAILURE);
        assertEquals(Collections.singletonList("writeFail"), recorder.take());
        manager.writeCharacteristic(bytes(2), data, recorder);
        assertArrayEquals(bytes(2), data.getValue());
        replies.onCharacteristicWrite(gatt, data, BluetoothGatt.GATT_SUCCESS);
        assertEquals(Collections.singletonList("written"), recorder.take());
        // the stack refuses the first chunk, then a later one
        device.setWriteCharacteristicResult(BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
        // The stack refuses the first chunk, so this write fails at once.
        manager.writeCharacteristic(bytes(45), data, recorder);
        device.setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        // This write's first chunk is accepted; the stack is then set to refuse, so the second
        // chunk, sent on the acknowledgement, fails too.
        manager.writeCharacteristic(bytes(45), data, recorder);
        device.setWriteCharacteristicResult(BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
        replies.onCharacteristicWrite(gatt, data, BluetoothGatt.GATT_SUCCESS);
        device.setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        // After both failures the next write is free and succeeds once it is acknowledged, which
        // gives fail, fail, written.
        manager.writeCharacteristic(bytes(2), data, recorder);
        replies.onCharacteristicWrite(gatt, data, BluetoothGatt.GATT_SUCCESS);
        assertEquals(Arrays.asList("writeFail", "writeFail", "written"), recorder.take());
        // the link drops in the middle of a write
        manager.writeCharacteristic(bytes(45), data, recorder);
        // The link drops while the 45-byte write waits, and this is reported as connectFail.
        replies.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        connect();
        // connect() made a new GATT whose shadow answers by itself, so this write completes, which
        // shows the broken write no longer blocks.
        manager.writeCharacteristic(bytes(2), data, recorder);
        assertEquals(Arrays.asList("connectFail", "connected", "written"), recorder.take());
    }

    @Test
    public void writeByUuidWritesTheDiscoveredCharacteristicAndFailsForAnUnknownOne() {
        // By-UUID writes look up characteristics that discovery found, so discovery runs first.
        discover();
        manager.writeCharacteristicByUUID(bytes(45), DATA, recorder);
        // The shadow acknowledges each chunk, so all three chunks go out and the device's last
        // written bytes are 40 to 44.
        assertArrayEquals(Arrays.copyOfRange(bytes(45), 40, 45), device.getLatestWrittenBytes());
        // A random UUID was never discovered, so the write fails.
        manager.writeCharacteristicByUUID(bytes(4), UUID.randomUUID(), recorder);
        assertEquals(Arrays.asList("written", "writeFail"), recorder.take());
    }

    @Test
    public void listWriteSendsEachNextItemAfterTheDeviceNotifies() {
        discover();
        // A listener is set before the list write; notifications of DATA are what move the list
        // on.
        manager.setCharacteristicListener(recorder);
        manager.writeListDataCharacteristicByUUID(Arrays.asList(bytes(1), bytes(2), bytes(3)), DATA, recorder);
        assertArrayEquals(bytes(1), device.getLatestWrittenBytes());
        // A write acknowledgement alone does not send the next item; the device still shows the
        // first.
        deviceReplies().onCharacteristicWrite(gatt, data, BluetoothGatt.GATT_SUCCESS);
        assertArrayEquals(bytes(1), device.getLatestWrittenBytes());
        // Each notification sends the next item: bytes(2), then bytes(3).
        for (int item = 2; item <= 3; item++) {
            data.setValue(new byte[] {0x01});
            deviceReplies().onCharacteristicChanged(gatt, data);
            assertArrayEquals(bytes(item), device.getLatestWrittenBytes());
        }
        // Once the list is done, a further notification writes nothing, and the characteristic
        // keeps the value just set.
        data.setValue(new byte[] {0x01});
        deviceReplies().onCharacteristicChanged(gatt, data);
        assertArrayEquals(new byte[] {0x01}, data.getValue());
        // the next item goes to the list's characteristic, not to the one that notified
        manager.writeListDataCharacteristicByUUID(Arrays.asList(bytes(4), bytes(5)), COMMAND, recorder);
        // DATA notifies, yet bytes(5) lands on command: the first item, bytes(4), went out when
        // the list write started.
        deviceReplies().onCharacteristicChanged(gatt, data);
        assertArrayEquals(bytes(5), command.getValue());
    }

    @Test
    public void notificationsSwitchOnlyForANotifiableCharacteristicWhileConnected() {
        recorder.take();
        manager.setCharsNotification(data, true, recorder); // the platform refuses it
        // Once the shadow allows notifications, enabling them writes the enable value to the
        // descriptor and reports "notifying".
        device.allowCharacteristicNotification(data);
        manager.setCharsNotification(data, true, recorder);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, device.getLatestWrittenBytes());
        // status has no notify property, so the request fails.
        manager.setCharsNotification(status, true, recorder);
        assertEquals(Arrays.asList("notifyFail", "notifying", "notifyFail"), recorder.take());
        device.notifyDisconnection(ADDRESS);
        recorder.take();
        // With the link down, even switching notifications off fails.
        manager.setCharsNotification(data, false, recorder);
        assertEquals(Collections.singletonList("notifyFail"), recorder.take());
    }

    @Test
    public void listenerGetsEachNonEmptyValueAndFailsWhenNotConnected() {
        recorder.take();
        manager.setCharacteristicListener(recorder);
        // A non-empty value is reported as hex; the empty one that follows is dropped.
        data.setValue(new byte[] {0x0F, 0x10});
        deviceReplies().onCharacteristicChanged(gatt, data);
        data.setValue(new byte[0]);
        deviceReplies().onCharacteristicChanged(gatt, data);
        assertEquals(Collections.singletonList("changed 0F10"), recorder.take());
        device.notifyDisconnection(ADDRESS);
        recorder.take();
        // Setting a listener with no link reports listenFail.
        manager.setCharacteristicListener(recorder);
        assertEquals(Collections.singletonList("listenFail"), recorder.take());
    }

    @Test
    public void lookUpFindsOnlyWhatDiscoveryFound() {
        // While connected but before discovery, lookups find nothing.
        assertNull(manager.getCharacteristicByUuid(DATA));
        discover();
        assertSame(status, manager.getCharacteristicByUuid(STATUS));
        assertSame(service, manager.getServiceByUUID(SERVICE));
        // Closing the link forgets what discovery found.
        manager.closeGattConnect();
        assertNull(manager.getCharacteristicByUuid(STATUS));
        assertNull(manager.getServiceByUUID(SERVICE));
    }

    @Test
    public void closeAsksTheDeviceToDisconnectAndClosesTheGattWhenTheLinkDrops() {
        discover();
        // Closing asks the device to disconnect; the drop comes back as connectFail, after which
        // the GATT is closed and the discovered characteristics are gone.
        manager.closeGattConnect();
        assertEquals(Collections.singletonList("connectFail"), recorder.take());
        assertTrue(device.isClosed());
        assertNull(manager.getCharacteristicByUuid(DATA));
    }
}
