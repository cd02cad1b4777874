/*
 * Holds GATT UUID strings; the client config one is parsed whenever notifications are switched.
 */
package com.mivenex.ble;

/** Standard GATT UUIDs. */
public class BluetoothGattAttributes {
	public static String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
