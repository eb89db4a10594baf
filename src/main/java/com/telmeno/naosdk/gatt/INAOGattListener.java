/*
 * Declares how GATT results reach the native core. GattManager calls these methods after each
 * connection, read and write, whether the action finished or could not start, and CppProxy
 * forwards each call, with its native handle, to native code.
 */
package com.telmeno.naosdk.gatt;

/**
 * Takes the results of GATT actions to the native core, which implements it (CppProxy).
 */
public abstract class INAOGattListener {

    /**
     * @param connected true once the device is connected and its services discovered
     */
    public abstract void onConnectionStateChanged(String deviceId, boolean connected);

    /**
     * @param value the value read, null when the read failed
     */
    public abstract void onAttributeRead(String deviceId, String characteristicUUID, byte[] value);

    /**
     * success is false when GattManager could not find the characteristic, could not start the
     * write, or got a non-success status.
     */
    public abstract void onAttributeWritten(String deviceId, String characteristicUUID, boolean success);

    private static final class CppProxy extends INAOGattListener
    {
        private final long nativeRef;
        /**
         * Guards nativeDestroy so that destroy and finalize together free the native object only
         * once.
         */
        private final java.util.concurrent.atomic.AtomicBoolean destroyed = new java.util.concurrent.atomic.AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Refuses a zero handle, which would point at no native object.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            if (!destroyed.getAndSet(true))
                nativeDestroy(this.nativeRef);
        }
        /**
         * Frees the native object of a proxy that is collected without an explicit destroy.
         */
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void onConnectionStateChanged(String deviceId, boolean connected)
        {
            native_onConnectionStateChanged(this.nativeRef, deviceId, connected);
        }
        private native void native_onConnectionStateChanged(long _nativeRef, String deviceId, boolean connected);

        @Override
        public void onAttributeRead(String deviceId, String characteristicUUID, byte[] value)
        {
            // A null value, meaning a failed read, is passed to native code as it is.
            native_onAttributeRead(this.nativeRef, deviceId, characteristicUUID, value);
        }
        private native void native_onAttributeRead(long _nativeRef, String deviceId, String characteristicUUID, byte[] value);

        @Override
        public void onAttributeWritten(String deviceId, String characteristicUUID, boolean success)
        {
            native_onAttributeWritten(this.nativeRef, deviceId, characteristicUUID, success);
        }
        private native void native_onAttributeWritten(long _nativeRef, String deviceId, String characteristicUUID, boolean success);
    }
}
