/*
 * Under Robolectric, any BluetoothDevice address accepts a GATT connection, unlike a real device,
 * which must be in reach. The connection is posted to the main looper and skipped if the gatt was
 * closed first. Each address gets one service whose readable, writable characteristics come from
 * the configs.txt asset.
 */
package com.telmeno.stubs;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Stand-in for the BLE beacons (devices) under Robolectric. A beacon at any address answers a
 * connection through the main looper and offers one service with the characteristics that the
 * site's configurations write, readable and writable: they keep what is written.
 */
@Implements(BluetoothDevice.class)
public class ShadowBeacon extends ShadowBluetoothDevice {

    /** The service of each beacon, by application (one a test) and address. */
    private static final Map<Application, Map<String, BluetoothGattService>> services = new WeakHashMap<>();

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        String address = gatt.getDevice().getAddress();
        shadowGatt.addDiscoverableService(service(address));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!shadowGatt.isClosed()) {
                shadowGatt.notifyConnection(address);
            }
        });
        return gatt;
    }

    public static byte[] heldValue(String address, String characteristicUUID) {
        return service(address).getCharacteristic(UUID.fromString(characteristicUUID)).getValue();
    }

    private static BluetoothGattService service(String address) {
        return services.computeIfAbsent(RuntimeEnvironment.getApplication(), k -> new HashMap<>()).computeIfAbsent(address, k -> {
            BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            try (Scanner configs = new Scanner(RuntimeEnvironment.getApplication().getAssets().open("siteid/configs.txt"))) {
                while (configs.hasNext()) {
                    configs.next();
                    UUID uuid = UUID.fromString(configs.next());
                    configs.next();
                    if (service.getCharacteristic(uuid) == null) {
                        service.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return service;
        });
    }
}
