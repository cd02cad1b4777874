/*
 * Stand-in for the car's BLE key module (a device, not rebuilt here): a GATT peer over
 * Robolectric's shadowed BluetoothGatt. It offers the service and characteristics of the device's
 * ble config, reads each frame the app writes and answers as the module does.
 * OF-NT1: 20-byte frames FF|flag|type|AES block|sum; flag 11 is AES with the config's mask (before
 * validation), 12 with the session random the module gives on validation, 00 plain; the sum is over
 * the plain bytes. It validates the password (type 33, "01" + stored password), acks commands (12)
 * and settings (38, 37, 39, 15) with their sequence, changes the password (30), answers the NFC
 * status (35) and pushes status (69).
 * OF-CF1: plain frames type|len|data|~sum; validation B1 with the password's hex, acks A1-A9 and
 * B2 with 00.
 */
package com.mivenex.stub;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class KeyModule extends BluetoothGattCallback {
	final boolean nt1;
	final String mask;
	final BluetoothGattCallback app;
	final BluetoothGatt gatt;
	final BluetoothGattCharacteristic notify;
	String rand = "";
	/** The stored password: NT1 its 14-byte hash (hex), CF1 its text's hex. */
	public String paswd;
	/** The NFC slots' bits, answered to 35. */
	public int nfcs = 0;
	/** When false, commands get no answer. */
	public boolean answer = true;
	/** The frames the app wrote, as hex. */
	public final List<String> frames = new ArrayList<>();
	/** NT1: each checked frame's type and message, decrypted. */
	public final List<String> plain = new ArrayList<>();

	static UUID uuid(String s) {
		return UUID.fromString("0000" + s + "-0000-1000-8000-00805F9B34FB");
	}

	/** Attaches to the app's gatt: proto NT1 or CF1, paswd as the module stores it. */
	public KeyModule(BluetoothGatt gatt, String proto, String mask, String paswd) {
		this.gatt = gatt;
		this.nt1 = proto.equals("NT1");
		this.mask = mask;
		this.paswd = paswd;
		ShadowBluetoothGatt sg = Shadow.extract(gatt);
		app = sg.getGattCallback();
		sg.setGattCallback(this);
		int rw = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
		BluetoothGattService svc = new BluetoothGattService(uuid(nt1 ? "FFE0" : "FFF0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		notify = new BluetoothGattCharacteristic(uuid(nt1 ? "FFE1" : "FFF1"), rw, BluetoothGattCharacteristic.PERMISSION_WRITE);
		svc.addCharacteristic(notify);
		if (!nt1) svc.addCharacteristic(new BluetoothGattCharacteristic(uuid("FFF2"), rw, BluetoothGattCharacteristic.PERMISSION_WRITE));
		sg.addDiscoverableService(svc);
		sg.allowCharacteristicNotification(notify);
	}

	/** The link comes up. */
	public void connect(String mac) {
		((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyConnection(mac);
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
		app.onConnectionStateChange(g, status, state);
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt g, int status) {
		app.onServicesDiscovered(g, status);
	}

	@Override
	public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
		app.onReadRemoteRssi(g, rssi, status);
	}

	@Override
	public synchronized void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
		String f = hex(ch.getValue());
		frames.add(f);
		if (nt1) nt1(f);
		else cf1(f);
	}

	void send(String hexFrame) {
		notify.setValue(bytes(hexFrame));
		app.onCharacteristicChanged(gatt, notify);
	}

	void nt1(String f) {
		if (f.length() != 40) return;
		String flag = f.substring(2, 4), type = f.substring(4, 6), block = f.substring(6, 38);
		if (!flag.equals("00")) block = aes(Cipher.DECRYPT_MODE, flag.equals("11") ? mask : rand, block);
		if (sum("FF" + flag + type + block) != Integer.parseInt(f.substring(38), 16)) return;
		String seq = block.substring(0, 2), msg = block.substring(2);
		plain.add(type + msg);
		if (type.equals("33")) {
			if (!msg.startsWith("01" + paswd)) {
				send("FF01010101010101010101010101010101010101");
				return;
			}
			byte[] r = new byte[16];
			new SecureRandom().nextBytes(r);
			rand = hex(r);
			send(frame("11", "33", rand));
		} else if (!answer || rand.isEmpty()) {
			return;
		} else if (type.equals("30")) {
			paswd = msg.substring(2, 30);
			reply("30", seq, "00");
		} else if (type.equals("35")) {
			reply("35", seq, String.format("00%02X", nfcs));
		} else {
			reply(type, seq, "00");
		}
	}

	void reply(String type, String seq, String msg) {
		send(frame("12", type, seq + (msg + "000000000000000000000000000000").substring(0, 30)));
	}

	/** A status push (69): the 15 bytes of msg, hex. */
	public void push(String msg) {
		reply("69", "00", msg);
	}

	String frame(String flag, String type, String block) {
		int s = sum("FF" + flag + type + block);
		return "FF" + flag + type + aes(Cipher.ENCRYPT_MODE, flag.equals("11") ? mask : rand, block) + String.format("%02X", s);
	}

	void cf1(String f) {
		String type = f.substring(0, 2);
		int len = Integer.parseInt(f.substring(2, 4), 16);
		String data = f.substring(4, 4 + len * 2);
		if ((~sum(f.substring(2, 4 + len * 2)) & 0xFF) != Integer.parseInt(f.substring(4 + len * 2, 6 + len * 2), 16)) return;
		if (type.equals("B1")) {
			if (data.equals(paswd)) send(cf("B1", "00"));
		} else if (type.equals("B2")) {
			paswd = data;
			send(cf("B2", "00"));
		} else if (answer && type.startsWith("A")) {
			send(type.equals("A1") ? cf("A1", "01310203040506") : cf(type, "00"));
		}
	}

	static String cf(String type, String data) {
		String body = String.format("%02X", data.length() / 2) + data;
		return type + body + String.format("%02X", ~sum(body) & 0xFF);
	}

	static int sum(String hex) {
		int s = 0;
		for (byte b : bytes(hex)) s += b & 0xFF;
		return s % 256;
	}

	static String aes(int mode, String key, String hex) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(bytes(key), "AES"));
			return hex(c.doFinal(bytes(hex)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02X", x));
		return s.toString();
	}

	static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return b;
	}
}
