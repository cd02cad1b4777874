/*
 * Turns accelerometer readings into an unlock broadcast while the Bluetooth key is connected.
 * initScreen must run first: it gets the sensor manager and reads the threshold. Without it,
 * checkShake returns early and never registers. checkShake and checkScreen register the listener
 * once. releaseShake removes it and lets a later checkShake register again.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.mivenex.ble.BluetoothControl;
import com.mivenex.ble.BluetoothLeService;

/**
 * Listens to the accelerometer while the key is connected; a shake above the threshold
 * (config.shake_level, in m/s^2) broadcasts ACTION_ShakeUtils_UNLOCK.
 */
public class Shake implements SensorEventListener {
	Context _ctx;
	SensorManager _sm;
	/**
	 * Set only when registerListener succeeds, so a failed registration is tried again on the next
	 * checkShake.
	 */
	boolean _on = false;
	/**
	 * Kept when shake_level is missing or not above 0, since getFloat gives 0 for a missing value.
	 */
	float _level = 19;

	public void initScreen(Context ctx) {
		_ctx = ctx;
		_sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		initShakeParm();
	}

	public void initShakeParm() {
		float l = UtilsField.config().getFloat("shake_level");
		if (l > 0) _level = l;
	}

	public void checkShake() {
		if (_sm == null || _on || !UtilsField.isShake()) return;
		Sensor s = _sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (s != null) _on = _sm.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
	}

	/** Listens again after the screen comes back, when the key is connected. */
	public void checkScreen() {
		if (BluetoothControl.isConnected() && MyApplication.isScreenOn()) checkShake();
	}

	public void releaseShake() {
		if (_sm != null) _sm.unregisterListener(this);
		_on = false;
	}

	@Override
	public void onSensorChanged(SensorEvent e) {
		// The magnitude includes gravity, about 9.8 at rest. For example, (12, 12, 9.8) gives
		// sqrt(384.04), about 19.6, which is above the default of 19.
		double g = Math.sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2]);
		// Each sample above the level sends its own broadcast. setPackage limits delivery to this
		// app.
		if (g > _level && BluetoothControl.isConnected())
			_ctx.sendBroadcast(new Intent(BluetoothLeService.ACTION_ShakeUtils_UNLOCK).setPackage(_ctx.getPackageName()));
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
