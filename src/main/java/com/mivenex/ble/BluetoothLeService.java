/*
 * Keeps one BluetoothGatt link at a time and turns its callbacks into in-app broadcasts. connect
 * either reuses the handle for the same device or closes it and opens a new one, setting _state to
 * 1. The shared callback _cb moves _state to 2 and starts service discovery when connected, and
 * back to 0 when disconnected, broadcasting each step. Read and notified characteristic values go
 * out hex-encoded in EXTRA_DATA. Until connect has created _gatt, every read, write and
 * notification call does nothing or returns false.
 */
package com.mivenex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * GATT client for the one key device. Link changes, discovered services and notified or read
 * values (hex in EXTRA_DATA) are broadcast inside the app as the ACTION_* intents.
 */
public class BluetoothLeService {
	/**
	 * Set in the constructor, so it points at the most recently built instance and stays null
	 * until one exists.
	 */
	public static BluetoothLeService _me;
	public static String ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTED, ACTION_GATT_SERVICES_DISCOVERED,
			ACTION_DATA_AVAILABLE, ACTION_ShakeUtils_LOCK, ACTION_ShakeUtils_UNLOCK, EXTRA_DATA;

	static {
		// Runs when the class loads, so the action strings are set before any broadcast uses them;
		// with no application instance yet they take the com.mivenex prefix.
		checkReceiver();
	}

	public long conntime, _isautoconn;
	long _find;
	BluetoothGatt _gatt;
	BluetoothDevice _dev;
	/**
	 * Read by connState and written by connect, close and the connection callback.
	 */
	int _state = 0;

	public BluetoothLeService() {
		_me = this;
	}

	/** Names the intents after the app's package. */
	public static void checkReceiver() {
		// With a package name such as com.mivenex.core, the first action becomes
		// com.mivenex.core.ACTION_GATT_CONNECTED; calling this again after the application exists
		// renames every action.
		String p = MyApplication.getInstance() == null ? "com.mivenex" : MyApplication.getInstance().getPackageName();
		ACTION_GATT_CONNECTED = p + ".ACTION_GATT_CONNECTED";
		ACTION_GATT_DISCONNECTED = p + ".ACTION_GATT_DISCONNECTED";
		ACTION_GATT_SERVICES_DISCOVERED = p + ".ACTION_GATT_SERVICES_DISCOVERED";
		ACTION_DATA_AVAILABLE = p + ".ACTION_DATA_AVAILABLE";
		ACTION_ShakeUtils_LOCK = p + ".ACTION_ShakeUtils_LOCK";
		ACTION_ShakeUtils_UNLOCK = p + ".ACTION_ShakeUtils_UNLOCK";
		EXTRA_DATA = p + ".EXTRA_DATA";
	}

	static Context ctx() {
		return MyApplication.getInstance();
	}

	void broadcast(String action, String data) {
		// setPackage keeps delivery inside this app; EXTRA_DATA is attached only when data is
		// given, so link and discovery broadcasts carry none.
		Intent i = new Intent(action).setPackage(ctx().getPackageName());
		if (data != null) i.putExtra(EXTRA_DATA, data);
		ctx().sendBroadcast(i);
	}

	/**
	 * Shared by every connectGatt call, so whichever device is connected reports through the same
	 * _state and broadcasts.
	 */
	final BluetoothGattCallback _cb = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				_state = 2;
				broadcast(ACTION_GATT_CONNECTED, null);
				// Discovery starts right after the link is up; its outcome arrives in
				// onServicesDiscovered, which broadcasts only on GATT_SUCCESS.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				_state = 0;
				// Other states, such as connecting or disconnecting, leave _state and the
				// broadcasts untouched.
				broadcast(ACTION_GATT_DISCONNECTED, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) broadcast(ACTION_GATT_SERVICES_DISCOVERED, null);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
			// A read is forwarded only on success, while a notification below is always forwarded;
			// both pass the raw bytes through Hex.bytesToHexString.
			if (status == BluetoothGatt.GATT_SUCCESS) broadcast(ACTION_DATA_AVAILABLE, Hex.bytesToHexString(ch.getValue()));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
			broadcast(ACTION_DATA_AVAILABLE, Hex.bytesToHexString(ch.getValue()));
		}
	};

	public boolean connect(String mac) {
		BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
		// getRemoteDevice throws on an invalid address, so a null MAC or one failing
		// checkBluetoothAddress (six colon-separated upper-case hex pairs) returns false before
		// it.
		if (a == null || mac == null || !BluetoothAdapter.checkBluetoothAddress(mac)) return false;
		return connect(a.getRemoteDevice(mac));
	}

	public boolean connect(BluetoothDevice dev) {
		// Same device with a live handle: it reconnects through the existing client instead of
		// opening a second one, and _state is not set to 1 on this path.
		if (_gatt != null && dev.equals(_dev)) return _gatt.connect();
		// Any other device: the old client is closed first, so only one link is ever held.
		close();
		_dev = dev;
		_state = 1;
		// autoConnect false asks for a direct attempt; the result arrives later in _cb, so true
		// here only means the request object was created.
		_gatt = dev.connectGatt(ctx(), false, _cb);
		return _gatt != null;
	}

	public void disconnect() {
		if (_gatt != null) _gatt.disconnect();
	}

	public void close() {
		if (_gatt != null) _gatt.close();
		// With _gatt cleared, later calls do nothing until connect; _dev is kept, so createBond
		// still targets the last device.
		_gatt = null;
		_state = 0;
	}

	/** 0 disconnected, 1 connecting, 2 connected. */
	public int connState() {
		return _state;
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		// Before connect the list is empty; after it, the list fills once discovery has finished.
		return _gatt == null ? new ArrayList<>() : _gatt.getServices();
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic ch, String hex, int wt) {
		return writeCharacteristic(ch, Hex.hex2bytes(hex));
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic ch, byte[] value) {
		if (_gatt == null || ch == null) return false;
		ch.setValue(value);
		// The value is stored on the characteristic first because writeCharacteristic sends
		// whatever it holds; the return only says whether the write was queued.
		return _gatt.writeCharacteristic(ch);
	}

	public boolean writeCtrl(BluetoothGattCharacteristic ch, String hex, int wt) {
		return writeCharacteristic(ch, hex, wt);
	}

	public void readCharacteristic(BluetoothGattCharacteristic ch) {
		if (_gatt != null && ch != null) _gatt.readCharacteristic(ch);
	}

	public void setCharacteristicNotification(BluetoothGattCharacteristic ch, boolean enable) {
		if (_gatt == null) return;
		// The local switch only routes notifications to _cb; writing the config descriptor tells
		// the peer to send them, and a characteristic without it gets only the local switch.
		_gatt.setCharacteristicNotification(ch, enable);
		BluetoothGattDescriptor d = ch.getDescriptor(UUID.fromString(BluetoothGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
		if (d != null) {
			d.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			_gatt.writeDescriptor(d);
		}
	}

	public void onReadRemoteRssi() {
		if (_gatt != null) _gatt.readRemoteRssi();
	}

	public void createBond() {
		if (_dev != null) _dev.createBond();
	}

	/** When the key was last seen. */
	public void setBleFind(long t) {
		// Only stored here.
		_find = t;
	}
}
