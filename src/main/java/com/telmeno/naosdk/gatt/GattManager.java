/*
 * Runs GATT operations on BLE devices by address and turns Android's asynchronous callbacks into
 * calls on the INAOGattListener, which must be set before any device is used. connectDevice opens
 * a connection and keeps it by address. The shared callback reports a connection only after
 * service discovery, and reads and writes look up their characteristic among the discovered
 * services. A request that cannot start is reported at once, with null or false, through the same
 * listener method that a finished one uses.
 */
package com.telmeno.naosdk.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.HashMap;
import java.util.UUID;

/**
 * Runs GATT actions on beacons, and reports each result to the native core's GATT listener.
 */
public class GattManager {

    private final Context context;
    /**
     * Open connections by address; reads and writes reach only addresses in here.
     */
    private final HashMap<String, BluetoothGatt> gatts = new HashMap<>();
    private INAOGattListener naoGattListener;

    /**
     * One callback serves every connection, and each handler names the device by the address of
     * the gatt it gets.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A connection is reported once its services are discovered.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS
                    && gatt.discoverServices()) {
                return;
            }
            // Reached on a disconnection, on a non-success status, or when discovery could not
            // start; each of these reports false.
            naoGattListener.onConnectionStateChanged(gatt.getDevice().getAddress(), false);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // True only after a successful discovery, since findCharacteristic searches the
            // discovered services.
            naoGattListener.onConnectionStateChanged(gatt.getDevice().getAddress(), status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            naoGattListener.onAttributeRead(gatt.getDevice().getAddress(), characteristic.getUuid().toString(),
                    status == BluetoothGatt.GATT_SUCCESS ? characteristic.getValue() : null);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            naoGattListener.onAttributeWritten(gatt.getDevice().getAddress(), characteristic.getUuid().toString(),
                    status == BluetoothGatt.GATT_SUCCESS);
        }
    };

    public GattManager(Context context) {
        this.context = context;
    }

    public void setNaoGattListener(INAOGattListener naoGattListener) {
        this.naoGattListener = naoGattListener;
    }

    public void connectDevice(String deviceId) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // The gatt is kept as soon as connectGatt returns, so disconnectDevice can close a
        // connection that is still pending.
        gatts.put(deviceId, bluetoothManager.getAdapter().getRemoteDevice(deviceId).connectGatt(context, false, gattCallback));
    }

    public void disconnectDevice(String deviceId) {
        BluetoothGatt gatt = gatts.remove(deviceId);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    public void readAttribute(String deviceId, String characteristicUUID) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(deviceId, characteristicUUID);
        // gatts.get is non-null here because findCharacteristic only returns a characteristic for
        // a stored gatt. When the read cannot start, the failure is reported at once with a null
        // value.
        if (characteristic == null || !gatts.get(deviceId).readCharacteristic(characteristic)) {
            naoGattListener.onAttributeRead(deviceId, characteristicUUID, null);
        }
    }

    public void writeAttribute(String deviceId, String characteristicUUID, byte[] value) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(deviceId, characteristicUUID);
        // Short-circuit order skips the write when setValue fails, and any failure reports false
        // at once.
        if (characteristic == null || !characteristic.setValue(value)
                || !gatts.get(deviceId).writeCharacteristic(characteristic)) {
            naoGattListener.onAttributeWritten(deviceId, characteristicUUID, false);
        }
    }

    /** @return null when the device is not connected or lacks the characteristic */
    private BluetoothGattCharacteristic findCharacteristic(String deviceId, String characteristicUUID) {
        BluetoothGatt gatt = gatts.get(deviceId);
        if (gatt == null) {
            return null;
        }
        // The first discovered service holding the UUID wins. Before discovery there are no
        // services, so null comes back; a malformed UUID string throws instead.
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUUID));
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }
}
