/*
 * Defines the command surface through which Java code reads beacons, missions and beacon
 * configurations, queries mission and beacon states, and starts or stops a mission. The only
 * concrete implementation, the nested proxy, holds a nonzero native handle and forwards each
 * abstract method to a matching native method, passing that handle first. An atomic flag makes
 * releasing the handle happen at most once, whether it is triggered by destroy or by finalization.
 * Assertions reject calls made after destroy, but only when assertions are enabled. getAttrValue
 * is a static native helper that needs no instance.
 */
package com.telmeno.naosdk.fota;

public abstract class INAOBeaconConfCommands {
    
    /**
     * @return a map of pairs (beacon id, beacon fota) of available beacons
     */
    public abstract java.util.HashMap<Integer,BeaconFota> getBeacons();
    
    /**
     * @return a map of pairs (mission id, mission fota) of missions
     */
    public abstract java.util.HashMap<Integer,CampaignFota> getMissions();
    
    /**
     * get beacon configurations
     * that will be sent to the sensors
     */
    public abstract java.util.HashMap<Integer,BeaconConfiguration> getConfigs();
    
    /**
     * find a mission
     * @param id the mission id
     * @return the mission
     */
    public abstract CampaignFota getMission(int id);
    
    /**
     * Access to the state of the mission to watch the sensor setup.
     */
    public abstract CampaignState getMissionState(int missionId);
    
    /**
     * get beacon status
     */
    public abstract BeaconState getBeaconState(int beaconId,
                                               int missionId);
    
    /**
     * Launch the mission.
     */
    public abstract void startMission(int campaignId, boolean startFalseWithPendingBeacons);
    
    /**
     * Stop the currently playing mission.
     */
    public abstract void stopMission();
    
    /**
     * get attribute value from UUID
     * @param attrUUID the attribute UUID
     * @param value the value
     * @return the string value
     */
    public static native String getAttrValue(String attrUUID,
                                             byte[] value);
    
    /**
     * Private class with a private constructor, so ordinary Java code outside this class cannot
     * create it; every override here follows the same pattern of checking the destroyed flag and
     * then delegating to its native counterpart.
     */
    private static final class CppProxy extends INAOBeaconConfCommands
    {
        /**
         * Handle passed as the first argument to every native call; it is final, so one proxy
         * always refers to the same native object.
         */
        private final long nativeRef;
        /**
         * Starts false and becomes true on the first destroy; the methods below read it to detect
         * use after release.
         */
        private final java.util.concurrent.atomic.AtomicBoolean destroyed = new java.util.concurrent.atomic.AtomicBoolean(false);
        
        private CppProxy(long nativeRef)
        {
            // A zero handle is rejected up front with a RuntimeException, so no proxy can exist
            // that forwards calls with a zero handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }
        
        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet returns the old value atomically. The first caller sees false and releases
            // the handle. Any later call sees true and does nothing, including a concurrent one or
            // the finalizer after an explicit destroy.
            if (!destroyed.getAndSet(true))
                nativeDestroy(this.nativeRef);
        }
        /**
         * Fallback for when destroy was never called: the garbage collector's finalization
         * releases the handle. If destroy already ran, the flag turns this into a no-op.
         */
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }
        
        @Override
        public java.util.HashMap<Integer,BeaconFota> getBeacons()
        {
            // Checked only when the JVM runs with assertions enabled. With them disabled, the call
            // reaches the native method whatever the flag says.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getBeacons(this.nativeRef);
        }
        private native java.util.HashMap<Integer,BeaconFota> native_getBeacons(long _nativeRef);
        
        @Override
        public java.util.HashMap<Integer,CampaignFota> getMissions()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getMissions(this.nativeRef);
        }
        private native java.util.HashMap<Integer,CampaignFota> native_getMissions(long _nativeRef);
    
        @Override
        public java.util.HashMap<Integer,BeaconConfiguration> getConfigs() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getConfigs(this.nativeRef);
        }
        private native java.util.HashMap<Integer,BeaconConfiguration> native_getConfigs(long _nativeRef);
        
        @Override
        public CampaignFota getMission(int id)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getMission(this.nativeRef, id);
        }
        private native CampaignFota native_getMission(long _nativeRef, int id);
    
        @Override
        public CampaignState getMissionState(int missionId) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getMissionState(this.nativeRef, missionId);
        }
        private native CampaignState native_getMissionState(long _nativeRef, int missionId);
    
        @Override
        public BeaconState getBeaconState(int beaconId, int missionId)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getBeaconState(this.nativeRef, beaconId, missionId);
        }
        private native BeaconState native_getBeaconState(long _nativeRef, int beaconId, int missionId);
        
        @Override
        public void startMission(int campaignId, boolean startFalseWithPendingBeacons)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The flag is passed through unchanged; its meaning is decided by the native
            // implementation.
            native_startMission(this.nativeRef, campaignId, startFalseWithPendingBeacons);
        }
        private native void native_startMission(long _nativeRef, int campaignId, boolean startFalseWithPendingBeacons);
    
        @Override
        public void stopMission() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_stopMission(this.nativeRef);
        }
        private native void native_stopMission(long _nativeRef);
        
    }
}
