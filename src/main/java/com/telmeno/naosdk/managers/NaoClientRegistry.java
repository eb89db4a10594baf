package com.telmeno.naosdk.managers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;

import com.telmeno.naosdk.api.external.NAOSensorsListener;

/**
 * What the native core calls back on the Java side.
 */
public class NaoClientRegistry {

    private final Handler handler;
    private final NAOSensorsListener sensorsListener;
    private final ContextWrapper context;

    public NaoClientRegistry(Handler handler, NAOSensorsListener sensorsListener, ContextWrapper context) {
        this.handler = handler;
        this.sensorsListener = sensorsListener;
        this.context = context;
    }

    /**
     * When Bluetooth is off, the sensors listener hears, through the handler, that it is needed.
     */
    public boolean isBLEOn() {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        boolean on = adapter != null && adapter.isEnabled();
        if (!on) {
            handler.post(() -> sensorsListener.requiresBLEOn());
        }
        return on;
    }
}
