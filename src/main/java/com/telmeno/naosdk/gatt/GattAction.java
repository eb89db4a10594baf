/*
 * Bundles what one GATT request needs: its type, the device address, the characteristic UUID and
 * the bytes to write, in the shape GattManager's methods take them. The value array is kept and
 * returned as given, not copied.
 */
package com.telmeno.naosdk.gatt;

/**
 * A GATT action that the native core asks Java to run on a beacon.
 */
public class GattAction {

    private final GattActionType type;
    private final String deviceId;
    private final String characteristicUUID;
    private final byte[] value;

    public GattAction(GattActionType type, String deviceId, String characteristicUUID, byte[] value) {
        this.type = type;
        this.deviceId = deviceId;
        this.characteristicUUID = characteristicUUID;
        this.value = value;
    }

    public GattActionType getType() {
        return type;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getCharacteristicUUID() {
        return characteristicUUID;
    }

    public byte[] getValue() {
        return value;
    }
}
