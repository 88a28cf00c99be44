/*
 * Wraps a Paho MqttClient so the SDK can connect, subscribe, publish and disconnect over MQTT, and
 * relays connection changes and incoming payloads to the registered IMqttCallback. Paho's
 * callbacks flip the connected flag on connectComplete and connectionLost, and isConnected simply
 * reports that flag. setCallback should be called before connect, because the Paho callbacks and
 * the publish failure path use callback directly. The clientId arguments are ignored; the MQTT
 * client id is this instance's sessionId.
 */
package com.telmeno.broker;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.SocketConfigFactory;
import com.telmeno.naosdk.api.IMqttBroker;
import com.telmeno.naosdk.api.IMqttCallback;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.UUID;

import org.msgpack.MessagePack;

public class MqttBroker extends IMqttBroker {
    private final String tag = MqttBroker.class.getSimpleName();
    /**
     * Random per instance and reused as the MQTT client id for every client this broker creates.
     */
    private final String sessionId = UUID.randomUUID().toString();

    MqttClient client;
    IMqttCallback callback;

    /**
     * Changed only by the Paho callbacks and the publish failure path; it starts false until Paho
     * reports connectComplete.
     */
    boolean connected = false;

    @Override
    public void connect(String url, String username, String password) {

        Log.restricted(tag, "/*DBG_MQTT*/ connect >> " + url + " - " + username + "/****");

        connectClient(url, username, password);

    }

    void connectClient(String url, String username, String password) {
        // A null or empty url is ignored and no client is created; otherwise each call builds a
        // fresh MqttClient with in-memory persistence and replaces the previous one.
        if (url != null && !url.isEmpty()) {
            try {
                client = new MqttClient(url, sessionId, new MemoryPersistence());
                client.setCallback(new MqttCallbackExtended() {

                    @Override
                    public void connectionLost(Throwable throwable) {
                        connected = false;
                        Log.restricted(tag, "/*DBG_MQTT*/ connectionLost >> " + throwable);

                        try {
                            callback.onConnectionChanged("connectionLost");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage message) throws Exception {
                        // The payload bytes are decoded with the platform default charset, and the
                        // topic is not passed on.
                        callback.onMessageArrived(new String(message.getPayload()));
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                    }

                    @Override
                    public void connectComplete(boolean reconnect, String serverURI) {
                        connected = true;
                        android.util.Log.d(tag, "connectComplete >> " + reconnect + " " + serverURI);

                        try {
                            callback.onConnectionChanged("connectionComplete");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                if (client != null) {
                    // Options come from SocketConfigFactory; the synchronous client blocks here
                    // until connected or an exception is thrown, and any exception is only
                    // printed.
                    client.connect(SocketConfigFactory.buildConnectionOptions(url, username, password));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void subsrcibe(String clientId, String topic) {
        try {
            Log.restricted(tag, "/*DBG_MQTT*/ subsrcibe >> " + topic);
            if (client != null) {
                client.subscribe(topic);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void unsubsrcibe(String clientId, String topic) {
        try {
            Log.restricted(tag, "/*DBG_MQTT*/ unsubsrcibe >> " + topic);
            if (client != null) {
                client.unsubscribe(topic);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean send(String clientId, String topic, byte[] buffer) {

        try {

            // The buffer is decoded as MessagePack only to log its content; a decode failure is
            // printed and the raw bytes are still published.
            MessagePack msgpack = new MessagePack();
            Object data = msgpack.read(new ByteArrayInputStream(buffer));
            android.util.Log.d(tag, "send to topic : " + topic + " >> " + data.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }

        try
        {
            if (client != null) {
                // Published with QoS 0 and not retained, so delivery is at most once and no
                // acknowledgement is awaited.
                client.publish(topic, buffer, 0, false);
                return true;
            }
        }
        catch (MqttException e)
        {
            e.printStackTrace();
            // Only the first failure while the flag is true reports connectionLost; later
            // failures, with the flag already false, just return false.
            if (isConnected("")) {
                connected = false;
                Log.alwaysError(tag, "send >> catch error: " + e.getMessage());

                try {
                    callback.onConnectionChanged("connectionLost");
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        // Nothing was published.
        return false;
    }

    @Override
    public void disconnect(String clientId) {
        try {
            Log.restricted(tag, "/*DBG_MQTT*/ disconnect");
            if (client != null) {
                client.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean isConnected(String clientId) {
        // The answer is the flag maintained by the Paho callbacks and send, whatever clientId is
        // passed.
        return connected;
    }

    @Override
    public void setCallback(IMqttCallback callback) {
        this.callback = callback;
    }
}
