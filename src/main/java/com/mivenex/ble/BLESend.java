package com.mivenex.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Talks to the current device's key module, whose protocol follows its dtype as
 * BluetoothControl.bleCfg reads it: "proto" CF1 is BleOFCF1, any other BleOFNT1.
 */
public class BLESend {
	public static long _tmunlock;
	public static byte[] scanRecord;
	static IBleCmd _cmd;
	static TreeNode _cfg;

	/**
	 * The protocol object is rebuilt whenever bleCfg returns a different node (compared by
	 * identity), so a device change switches protocol; a null config gives BleOFNT1.
	 */
	static synchronized IBleCmd cmd() {
		TreeNode cfg = BluetoothControl.bleCfg();
		if (_cmd == null || cfg != _cfg) {
			_cfg = cfg;
			_cmd = cfg != null && cfg.get("proto").equals("CF1") ? new BleOFCF1() : new BleOFNT1();
		}
		return _cmd;
	}

	/** Sends a transaction to the module and records it: the command, then its acknowledgement. */
	public static void sendCmd(final CmdRequest req) {
		// The command is recorded before the send, so it precedes its ack in the sync log. The
		// handler records the ack on the main thread when the protocol sends it a message.
		ActionBleSync.addCtrl(req);
		req._hbs = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				ActionBleSync.addResponse(req._trcd);
			}
		};
		cmd().sendCmd(req);
	}

	public static void checkThread() {
		// With no current device, no protocol is chosen or created.
		if (UtilsField.curdev() != null) cmd().checkThread();
	}

	public static void onRecvice(String frame) {
		cmd().onRecvice(frame);
	}

	/** The link is ready (characteristics bound): validates, first telling the module it is connected. */
	public static void sendValid() {
		IBleCmd c = cmd();
		if (c.isConnect()) c.sendValid();
		else c.setConnect(true);
	}

	public static void setConnect(boolean connect) {
		cmd().setConnect(connect);
	}

	public static void setDisConnect() {
		cmd().clear();
	}

	public static void Shake() {
		cmd().bleShake();
	}
}
