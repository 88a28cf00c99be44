/*
 * Drives the engine's MqttBroker against an in-process broker. It connects, subscribes, receives a
 * message from a second Paho client and sends one. It then closes the broker and expects the
 * connection to be reported lost. The callback records statuses and messages in one list, so the
 * assertions can check both presence and order.
 */
package com.telmeno.broker;

import static com.telmeno.NaoTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telmeno.MqttTestBroker;
import com.telmeno.naosdk.api.IMqttCallback;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.MessagePack;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * J8: the engine's MQTT broker reports its connection and the messages of its subscriptions.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttBrokerTest {

    @Test
    public void connectionCompleteMessagesAndConnectionLostReachTheCallback() throws Exception {
        // The callback may be called off the test thread, and a copy-on-write list lets waitFor
        // read it while adds happen.
        List<String> events = new CopyOnWriteArrayList<>();
        MqttBroker mqtt = new MqttBroker();
        mqtt.setCallback(new IMqttCallback() {
            @Override
            public void onConnectionChanged(String status) {
                events.add(status);
            }

            @Override
            public void onMessageArrived(String message) {
                events.add("message " + message);
            }
        });
        MqttTestBroker broker = new MqttTestBroker();
        try {
            mqtt.connect(broker.url(), "", "");
            // The connection is awaited through the callback rather than assumed once connect
            // returns.
            waitFor("the connection", () -> events.contains("connectionComplete"));
            assertTrue(mqtt.isConnected(""));

            mqtt.subsrcibe("", "commands/key");
            MqttClient publisher = new MqttClient(broker.url(), "publisher", new MemoryPersistence());
            publisher.connect();
            // It is published with QoS 1 and not retained, so it reaches only subscribers that
            // already exist, here the subscription made just above.
            publisher.publish("commands/key", "ping".getBytes(), 1, false);
            waitFor("the message", () -> events.contains("message ping"));
            publisher.disconnect();
            // A MessagePack-encoded payload is sent while still connected, and a true return means
            // send accepted it.
            assertTrue(mqtt.send("", "tracking/key", new MessagePack().write("position")));
        } finally {
            // Closing the broker in finally cleans up when an assertion fails. On success it also
            // cuts the client's connection for the checks below.
            broker.close();
        }
        waitFor("the lost connection", () -> events.contains("connectionLost"));
        assertFalse(mqtt.isConnected(""));
        // Index 0 means connectionComplete was the first event recorded, before any message or
        // loss.
        assertEquals(0, events.indexOf("connectionComplete"));
    }
}
