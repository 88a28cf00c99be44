/*
 * Wraps Android's BluetoothGatt API for an engine that names devices by address string and
 * characteristics by UUID string. connect only opens a link; GattCallback stores the BluetoothGatt
 * in connectedGatts once the link reports connected, then starts service discovery, which builds a
 * per-address map from characteristic UUID to owning service UUID in serviceMaps. read and write
 * need both maps, so they work only after a successful discovery for that address. Every outcome
 * arrives asynchronously in GattCallback and goes to the INAOGattListener; the callbacks call it
 * without a null check, so it must be set before connecting.
 */
package com.telmeno.naosdk.gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GattManager extends GattInterface {

    private static final String TAG = "GattManager";
    /**
     * Passed to connectGatt as false, so Android makes a direct connection attempt instead of
     * waiting in the background for the device to appear.
     */
    private static final boolean AUTO_CONNECT = false;

    private Context context;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Keyed by device address; an entry exists only from the STATE_CONNECTED callback until the
     * STATE_DISCONNECTED one, not while a link is still being set up.
     */
    private ConcurrentHashMap<String, BluetoothGatt> connectedGatts;
    /**
     * Per address, maps each characteristic UUID to the UUID of the service holding it; if two
     * services expose the same characteristic UUID, the service iterated last wins.
     */
    private ConcurrentHashMap<String, HashMap<UUID, UUID>> serviceMaps;
    private INAOGattListener gattListener = null;

    public GattManager(Context context) {
        this.context = context;
        this.connectedGatts = new ConcurrentHashMap<>();
        this.serviceMaps = new ConcurrentHashMap<>();
        initBluetooth();
    }

    /**
     * The engine's GATT access: the outcomes of its requests go to the given listener.
     */
    public GattManager(Context context, INAOGattListener gattListener) {
        this(context);
        setNaoGattListener(gattListener);
    }

    @Override
    public boolean connect(String address, boolean notifyStateChanged) {
        // bluetoothAdapter stays null when initBluetooth found no manager or adapter, so every
        // connect fails there. Otherwise true only means the attempt was issued; an address
        // already connected also returns true, since connectDevice just logs that case.
        if (bluetoothAdapter == null) {
            return false;
        }
        connectDevice(address);
        return true;
    }

    @Override
    public void disconnect(String address) {
        disconnectDevice(address);
    }

    @Override
    public boolean discoverServices(String address) {
        BluetoothGatt gatt = connectedGatts.get(address);
        // False when the address has no live link yet or Android refuses to start discovery; the
        // result comes later through onServicesDiscovered.
        return gatt != null && gatt.discoverServices();
    }

    @Override
    public boolean read(String address, String serviceUUID, String charUUID) {
        // True means the request was handed on, not that it succeeded; the value or the failure
        // arrives via onReadAttribute or onGattError. The service is resolved from the
        // characteristic UUID through serviceMaps.
        if (!connectedGatts.containsKey(address)) {
            return false;
        }
        readAttribute(address, charUUID);
        return true;
    }

    @Override
    public boolean write(String address, String serviceUUID, String charUUID, byte[] value) {
        // As with read, true only means the write was issued; completion is reported by
        // onWriteAttribute.
        if (!connectedGatts.containsKey(address)) {
            return false;
        }
        writeAttribute(address, charUUID, value);
        return true;
    }

    @Override
    public void clearGatt() {
        // Closes each handle and forgets both maps, so read and write return false until a new
        // connection reaches STATE_CONNECTED.
        for (BluetoothGatt gatt : connectedGatts.values()) {
            gatt.close();
        }
        connectedGatts.clear();
        serviceMaps.clear();
    }

    private void initBluetooth() {
        // Leaves bluetoothAdapter null on either failure, which connect checks before using it.
        if (bluetoothManager == null) {
            this.bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(getClass().getSimpleName(), "Unable to initialize BluetoothManager.");
                return;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(getClass().getSimpleName(), "Unable to obtain a BluetoothAdapter.");
            return;
        }
    }

    public void connectDevice(String address) {
        // Only addresses already in connectedGatts are refused; the check does not see links that
        // are still connecting.
        if (this.connectedGatts.containsKey(address)) {
            Log.e(getClass().getSimpleName(), address + "already connected !");
            return;
        }
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
        // A fresh GattCallback per connection; it registers the gatt itself, so the returned
        // handle is not kept here.
        bluetoothDevice.connectGatt(context.getApplicationContext(), AUTO_CONNECT, new GattCallback());
    }

    public void disconnectDevice(String address) {
        if (!this.connectedGatts.containsKey(address)) {
            Log.e(getClass().getSimpleName(), address + "already disconnected !");
            return;
        }
        BluetoothGatt gatt = this.connectedGatts.get(address);
        // Only requests the disconnect; removing the map entries and closing the gatt happen in
        // onConnectionStateChange when STATE_DISCONNECTED arrives.
        gatt.disconnect();
    }

    public void readAttribute(String address, String characteristicId) {
        BluetoothGatt gatt = this.connectedGatts.get(address);
        if (gatt == null) {
            Log.e(getClass().getSimpleName(), "No connection available for " + address);
            return;
        }
        // Resolves characteristic UUID to service UUID via serviceMaps, then fetches the service
        // and its characteristic. Discovery must have finished for this address, and
        // UUID.fromString throws IllegalArgumentException on a malformed string.
        gatt.readCharacteristic(gatt.getService(serviceMaps.get(address).get(UUID.fromString(characteristicId))).getCharacteristic(UUID.fromString(characteristicId)));
    }

    public void writeAttribute(String address, String characteristicId, byte[] data) {
        BluetoothGatt gatt = this.connectedGatts.get(address);
        if (gatt == null) {
            Log.e(getClass().getSimpleName(), "No connection available for " + address);
            return;
        }
        // Same lookup as readAttribute; setValue must come before writeCharacteristic, because the
        // write sends the value stored on the characteristic.
        BluetoothGattCharacteristic characteristic = gatt.getService(serviceMaps.get(address).get(UUID.fromString(characteristicId))).getCharacteristic(UUID.fromString(characteristicId));
        characteristic.setValue(data);
        String hex = byteArrayToHexString(data);
        Log.d(getClass().getSimpleName(), hex);
        gatt.writeCharacteristic(characteristic);
    }

    public void setNaoGattListener(INAOGattListener listener) {
        gattListener = listener;
    }

    /**
     * Masks each byte with 0xff to get 0..255 and pads values under 16 with a leading zero, so
     * every byte yields two lowercase hex digits: {0x0A, (byte) 0xFF} gives "0aff", since -1 &
     * 0xff is 255. An empty array gives "".
     */
    public static String byteArrayToHexString(byte[] b) {
        int len = b.length;
        String data = "";

        for (int i = 0; i < len; i++) {
            int n = (b[i] & 0xff);
            if (n < 16)
                data += "0";
            data += Integer.toHexString(n);
        }

        return data;
    }

    private class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d(TAG, "OnConnectionStateChange: " + gatt.getDevice().getAddress() + " Status: " + status);
            // A failed status is reported, but the newState branches below still run for the same
            // event.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gattListener.onGattError(gatt.getDevice().getAddress(), status);
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "Device connected! discovering services...");
                // Registered only now, so the read, write and discovery guards treat the device as
                // usable once the link is up.
                connectedGatts.put(gatt.getDevice().getAddress(), gatt);
                gatt.discoverServices();
                Log.d(TAG, "Connection size: " + connectedGatts.size());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectedGatts.remove(gatt.getDevice().getAddress());
                // The next connection discovers the services again, and they may have changed.
                serviceMaps.remove(gatt.getDevice().getAddress());
                Log.d(TAG, "Connection size: " + connectedGatts.size());
                gattListener.onDisconnected(gatt.getDevice().getAddress());
                // Closed after the listener is told, releasing this handle; a later connect
                // creates a new one.
                gatt.close();
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                Log.d(TAG, "Connecting: " + gatt.getDevice().getAddress());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, gatt.getServices().size() + " services discovered");

                // Load list of servicesId / CharacteristicsId
                if (!serviceMaps.containsKey(gatt.getDevice().getAddress())) {
                    HashMap<UUID, UUID> characteristicsIds = new HashMap<>();
                    for (BluetoothGattService gattService : gatt.getServices()) {
                        for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                            characteristicsIds.put(gattCharacteristic.getUuid(), gattService.getUuid());
                        }
                    }
                    serviceMaps.put(gatt.getDevice().getAddress(), characteristicsIds);
                }

                Log.d(TAG, "characteristics loaded");
                HashSet<String> serviceUUIDs = new HashSet<>();
                for (BluetoothGattService gattService : gatt.getServices()) {
                    // Service UUIDs are uppercased, matching the form used for characteristic
                    // UUIDs in the read and write callbacks.
                    serviceUUIDs.add(gattService.getUuid().toString().toUpperCase());
                }
                gattListener.onServicesDiscovered(gatt.getDevice().getAddress(), serviceUUIDs);
                // onConnected is reported only after discovery succeeds, not when the link comes
                // up; if discovery fails the listener gets onGattError instead.
                gattListener.onConnected(gatt.getDevice().getAddress());

            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
                gattListener.onGattError(gatt.getDevice().getAddress(), status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // A failed read is reported as an error, not with the characteristic's old value.
            // UUIDs are sent in uppercase.
            if (status == BluetoothGatt.GATT_SUCCESS)
                gattListener.onReadAttribute(gatt.getDevice().getAddress(), characteristic.getUuid().toString().toUpperCase(), characteristic.getValue());
            else
                gattListener.onGattError(gatt.getDevice().getAddress(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d(TAG, "onCharacteristicWrite");
            // status is not checked here, so every write callback, successful or not, reaches the
            // listener as onWriteAttribute.
            gattListener.onWriteAttribute(gatt.getDevice().getAddress(), characteristic.getUuid().toString().toUpperCase());
        }
    }
}
