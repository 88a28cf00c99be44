/*
 * Abstract MQTT client contract: connect, subscribe, unsubscribe, publish bytes to a topic,
 * disconnect, check connection per client id and register an IMqttCallback.
 */
package com.telmeno.naosdk.api;

public abstract class IMqttBroker {
    public abstract void connect(String tcp, String clientId, String name);
    public abstract void subsrcibe(String values, String qos);
    public abstract void unsubsrcibe(String key, String value);
    public abstract boolean send(String key, String mqttTopic, byte[] dest);
    public abstract void disconnect(String clientId);
    public abstract boolean isConnected(String clientId);
    public abstract void setCallback(IMqttCallback callback);
}
