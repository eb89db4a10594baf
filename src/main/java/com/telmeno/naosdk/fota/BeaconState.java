/*
 * Beacon states; the tests expect IN_PROGRESS, then UPDATED or FAILED.
 */
package com.telmeno.naosdk.fota;

public enum BeaconState {
    IN_PROGRESS,
    UPDATED,
    FAILED
}
