/*
 * Robolectric tests of how the RxBus routes posts to the annotated methods of registered objects.
 * One test drives a simulated GATT link to a disconnect and expects the offline event at a
 * registered subscriber through both its named and its catch-all enum method, and never at an
 * unregistered one. The other posts a string, an integer and two enum events, then checks which
 * methods took them.
 */
package com.zenlerex.library.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.zenlerex.library.bluetooth.event.BleEvent;
import com.zenlerex.library.bluetooth.rxbus.RxBus;
import com.zenlerex.library.bluetooth.rxbus.RxEvent;
import com.zenlerex.library.bluetooth.rxbus.RxSubscribe;
import com.zenlerex.library.bluetooth.rxbus.RxSubscribeEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Job 15: the device-offline event, and the rules by which the bus picks its subscribers. */
@RunWith(RobolectricTestRunner.class)
public class RxBusTest {

    /**
     * Records each delivery as a string so the tests can compare what arrived and in which method.
     */
    static class Subscriber {
        final List<String> received = new ArrayList<>();

        @RxSubscribeEnum("ON_DEVICE_OFFLINE")
        void offline(BleEvent event, Object address) {
            received.add("offline " + address);
        }

        /**
         * With no name given, the second test expects this to take a BleEvent enum event but not
         * one of another enum such as Thread.State.
         */
        @RxSubscribeEnum
        void anyBleEvent(BleEvent event, Object data) {
            received.add(event + " " + data);
        }

        @RxSubscribe
        void text(String text) {
            received.add("text " + text);
        }

        /**
         * Lacks an annotation, so the second test expects it never to receive "hello".
         */
        void unmarked(String text) {
            received.add("unmarked " + text);
        }
    }

    @Test
    public void droppedLinkPostsTheOfflineEventToRegisteredSubscribersOnly() {
        BleManager manager = BleManager.getInstance().init(RuntimeEnvironment.getApplication());
        BluetoothDevice remote = manager.getAdapter().getRemoteDevice("00:11:22:33:44:55");
        manager.connectDevice(remote, false, new Recorder());
        // Takes the first gatt that the connect call opened on the shadow device.
        BluetoothGatt gatt = shadowOf(remote).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection("00:11:22:33:44:55");
        Subscriber registered = new Subscriber();
        Subscriber unregistered = new Subscriber();
        RxBus.getDefault().register(registered);
        RxBus.getDefault().register(unregistered);
        // Registering and then unregistering checks that unregister fully removes a subscriber
        // before any event is posted.
        RxBus.getDefault().unregister(unregistered);

        shadowOf(gatt).notifyDisconnection("00:11:22:33:44:55");

        RxBus.getDefault().unregister(registered);
        // Sorting makes the check independent of call order; "ON_DEVICE_OFFLINE ..." sorts before
        // "offline ..." because uppercase letters come first.
        Collections.sort(registered.received);
        assertEquals(Arrays.asList("ON_DEVICE_OFFLINE 00:11:22:33:44:55", "offline 00:11:22:33:44:55"),
                registered.received);
        assertEquals(Collections.emptyList(), unregistered.received);
    }

    @Test
    public void eachMarkedMethodTakesOnlyWhatFitsIt() {
        Subscriber subscriber = new Subscriber();
        RxBus.getDefault().register(subscriber);
        RxBus.getDefault().post("hello");
        // No method takes an Integer, so 42 must be dropped.
        RxBus.getDefault().post(42);
        RxBus.getDefault().post(RxEvent.createEnumEvent(BleEvent.ON_DATA_CHANGE, 7));
        RxBus.getDefault().post(RxEvent.createEnumEvent(Thread.State.NEW, 8));
        RxBus.getDefault().unregister(subscriber);
        // Posted after unregister, so "text after" must not appear.
        RxBus.getDefault().post("after");
        assertEquals(Arrays.asList("text hello", "ON_DATA_CHANGE 7"), subscriber.received);
    }
}
