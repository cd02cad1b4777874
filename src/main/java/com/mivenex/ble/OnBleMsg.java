package com.mivenex.ble;

/** Told of firmware update progress. */
public interface OnBleMsg {
}
