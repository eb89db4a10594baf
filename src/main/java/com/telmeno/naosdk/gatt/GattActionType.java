/*
 * The four GATT actions, matching GattManager's connect, disconnect, read and write methods.
 */
package com.telmeno.naosdk.gatt;

public enum GattActionType {
    CONNECT,
    DISCONNECT,
    READ,
    WRITE
}
