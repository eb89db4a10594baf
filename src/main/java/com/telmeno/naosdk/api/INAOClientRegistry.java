/*
 * Declares the registry that the Java side obtains from the native core with create(rootPath).
 * Registering hands the native core a synchro client together with a NaoClientRegistry for its
 * callbacks, and unregistering detaches that client. CppProxy forwards each call to a native
 * method along with the handle of the native object it wraps.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.managers.NaoClientRegistry;

/**
 * Registry of the native core's clients, implemented by the native core (CppProxy).
 */
public abstract class INAOClientRegistry {

    public abstract void registerBeaconConfSynchroClient(String siteId, String userId, INAOBeaconConfigSynchroClient client,
                                                         NaoClientRegistry clientRegistry);

    public abstract void unregisterBeaconConfSynchroClient(INAOBeaconConfigSynchroClient client);

    public static native INAOClientRegistry create(String rootPath);

    private static final class CppProxy extends INAOClientRegistry
    {
        private final long nativeRef;
        /**
         * getAndSet makes nativeDestroy run at most once, even when destroy and finalize both call
         * it or threads race.
         */
        private final java.util.concurrent.atomic.AtomicBoolean destroyed = new java.util.concurrent.atomic.AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused, so no proxy wraps a missing native object.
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
         * A proxy that is never destroyed explicitly frees its native object when it is collected.
         */
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void registerBeaconConfSynchroClient(String siteId, String userId, INAOBeaconConfigSynchroClient client,
                                                    NaoClientRegistry clientRegistry)
        {
            // The handle travels with each call so the native side finds its object.
            native_registerBeaconConfSynchroClient(this.nativeRef, siteId, userId, client, clientRegistry);
        }
        private native void native_registerBeaconConfSynchroClient(long _nativeRef, String siteId, String userId,
                                                                   INAOBeaconConfigSynchroClient client, NaoClientRegistry clientRegistry);

        @Override
        public void unregisterBeaconConfSynchroClient(INAOBeaconConfigSynchroClient client)
        {
            native_unregisterBeaconConfSynchroClient(this.nativeRef, client);
        }
        private native void native_unregisterBeaconConfSynchroClient(long _nativeRef, INAOBeaconConfigSynchroClient client);
    }
}
