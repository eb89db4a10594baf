package com.telmeno.naosdk.managers;

import android.content.ContextWrapper;

import com.telmeno.naosdk.api.INAOClientRegistry;

/**
 * Loads the SDK's native core and holds its client registry.
 */
public class NaoContext {

    static {
        System.loadLibrary("naosdk");
    }

    public final INAOClientRegistry clientRegistry;

    public NaoContext(ContextWrapper context) {
        clientRegistry = INAOClientRegistry.create(context.getExternalFilesDir(".nao").getAbsolutePath());
    }
}
