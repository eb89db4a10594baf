package com.telmeno.naosdk.api.external;

/**
 * Told when the user has to turn on or calibrate a sensor.
 */
public interface NAOSensorsListener extends NAOErrorListener {

    void requiresCompassCalibration();

    void requiresWifiOn();

    void requiresBLEOn();

    void requiresLocationOn();
}
