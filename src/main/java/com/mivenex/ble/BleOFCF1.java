/*
 * Encodes and decodes a hex-text frame protocol for a Bluetooth vehicle module and tracks whether
 * the link is validated. getCmd builds outgoing frames as a type byte, a payload length byte, the
 * payload and an inverted-sum checksum, and BluetoothControl sends them. Received text goes into
 * onRecvice, which buffers it and splits it into frames; onMessage then marks the link valid,
 * stores settings or answers the pending CmdRequest. The link state in btmode and the password in
 * _paswd are static, so every instance shares them. setConnect(true) must run first to load the
 * password and start validation; runThread, reached through checkThread, retries validation and
 * expires the pending request.
 */
package com.mivenex.ble;

import android.os.SystemClock;
import android.util.Log;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleOFCF1 extends IBleCmd {
	static final int MODE_UNKNOWN = 0;
	static final int MODE_GET_RAND = 1;
	static final int MODE_SET_RAND = 2;
	static final int MODE_VALID = 3;
	/**
	 * Link state shared by all instances: UNKNOWN when disconnected, GET_RAND after
	 * setConnect(true), and VALID once a B1 or A7 frame arrives; sendCmd and isValid test it.
	 */
	static int btmode = MODE_UNKNOWN;
	static String btrand = "";
	static String btfirm = "";
	static String btrandkey = "";
	static String enbtrand = "";
	static String enbtfirm = "";
	/**
	 * Counts built frames, wrapping from 255 back to 0.
	 */
	static int gsSequence = 0;
	static int gsi = 0;
	final String gsFill = "00000000000000000000000000000000";
	/**
	 * Received hex text not yet consumed, at two characters per byte; an odd length means it is
	 * out of step, and onRecvice discards it.
	 */
	String buf = "";
	/**
	 * Length in hex characters of the frame at the head of buf, or 0 when none has been sized;
	 * onRecvice sets it and getResponse resets it.
	 */
	int mlen = 0;
	private Lock _lock = new ReentrantLock();
	private Timer _timer;
	private long _stimer;
	static int _crckey = 0;
	static int _spaswd = 0;
	static String _cmd = "";
	/**
	 * Hex-encoded password sent as the payload of B1 validation frames; the password-change branch
	 * of getCmd compares against it.
	 */
	static String _paswd = "";
	static String _trcd = "";
	private String _setpaswd;
	long _stime;
	long _thtime;
	/**
	 * The one pending request; a new sendCmd replaces it, and a response, a timeout or a refused
	 * send clears it.
	 */
	CmdRequest _req;
	/**
	 * Tick counter for runThread; its remainders choose which periodic work runs.
	 */
	private int _validseq = 0;
	static public boolean btencode = true;

	/**
	 * Loads the device's ori_paswd into _paswd, hex-encoding it when it has exactly six characters
	 * and using a fixed hex value otherwise. With no current device the previous _paswd is kept
	 * and checked instead. Always returns 0.
	 */
	public static int getkey() {
		TreeNode dev = UtilsField.curdev();
		if (dev != null)
			_paswd = dev.get("ori_paswd");
		if (_paswd.length() == 6) {
			_paswd = Hex.stringToHexString(_paswd);
		} else {
			_paswd = "303030303030";
		}

		return 0;
	}

	/**
	 * Sends only when the link is validated and connected, and sets the deadline _thtime 3000 ms
	 * after sending for runThread to check. Otherwise the request's handler, if any, gets an empty
	 * message and nothing stays pending.
	 */
	@Override
	synchronized public void sendCmd(CmdRequest req) {
		checkThread();
		if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
			_req = req;
			String cmd = getCmd(_req._trcd, _req._keys);
			_stime = System.currentTimeMillis();
			_thtime = _stime + 3000;
			ControllerHelper.addLoadingText("lang.tips.command");
			ControllerHelper.addLoadingText("lang.tips.conn_tcp");
			ControllerHelper.addLoadingText("lang.tips.request");
			ControllerHelper.addLoadingText("lang.tips.wait_srv");
			BluetoothControl.sendCfg(cmd);
			ControllerHelper.addLoadingText("lang.tips.response");
		} else {
			if (req._hb != null)
				req._hb.sendEmptyMessage(0);
			_req = null;
		}
	}

	/**
	 * Builds a B1 validation frame; with the empty payload from getValid this is B100FF, because
	 * the checksum over the single length byte 00 is ~0 & 0xFF.
	 */
	public String cmdValid(String valid) {
		return getCmd("B1", valid, btencode);
	}

	/**
	 * Resends the validation frame until the link is valid and counts attempts in gsi. checkThread
	 * then reaches runThread, which may call back here; the recursion stops after one step because
	 * _validseq rises by one per call, so two consecutive values can't both be multiples of 4.
	 */
	@Override
	public void sendValid() {
		if (btmode < MODE_VALID && BluetoothControl.isConnected()) {
			BluetoothControl.sendCfg(cmdValid(_paswd));
			gsi++;
		}
		checkThread();
	}

	String cmdSetPaswd(String paswd) {
		return getCmd("2", paswd, btencode);
	}

	/**
	 * Sends a validation frame with a fixed payload, blocks the calling thread for 300 ms, then
	 * sends a type-2 frame carrying _paswd.
	 */
	void sendSetPaswd() {
		BluetoothControl.sendCfg(cmdValid("123456"));
		SystemClock.sleep(300);
		BluetoothControl.sendCfg(cmdSetPaswd(_paswd));
	}

	/**
	 * Going offline resets btmode and cancels the timer. Going online moves to GET_RAND and loads
	 * the password before sendValid puts it in the validation frame.
	 */
	@Override
	public void setConnect(boolean online) {
		if (!online) {
			btmode = MODE_UNKNOWN;
			UtilsField.updateBtSt();
			clear();
		} else {
			btmode = MODE_GET_RAND;
			getkey();
			checkThread();
			sendValid();

			UtilsField.updateBtSt();
		}
	}

	/**
	 * Appends received hex text and handles every complete frame now in buf; a partial frame stays
	 * buffered with mlen set for the next call. Always returns false.
	 */
	@Override
	public synchronized boolean onRecvice(String recvBuf) {
		if ((buf.length() % 2) > 0)
			buf = "";
		buf += recvBuf;

		while (buf.length() >= 6) {
			// skip ahead to a known frame header; its length byte gives the frame size
			while (buf.length() >= 6) {
				if (buf.substring(0, 4).equals("B101")
						|| buf.substring(0, 4).equals("B201")
						|| buf.substring(0, 4).equals("C101")
						|| buf.substring(0, 4).equals("A107")
						|| buf.substring(0, 4).equals("A201")
						|| buf.substring(0, 4).equals("A301")
						|| buf.substring(0, 4).equals("A401")
						|| buf.substring(0, 4).equals("A501")
						|| buf.substring(0, 4).equals("A601")
						|| buf.substring(0, 4).equals("A701")
						|| buf.substring(0, 4).equals("A801")) {
					// The header match includes the length byte, so only these exact lengths are
					// accepted. The size is 6 characters for type, length and checksum plus two
					// per payload byte; for example, A107 gives 7*2+6 = 20 characters.
					mlen = Integer.parseInt(buf.substring(2, 4), 16) * 2 + 6;
					break;
				}
				// Drops one byte at a time until a header lines up or fewer than 6 characters
				// remain.
				buf = buf.substring(2);
			}
			// mlen is 0 here only when no header was found, and buf is then shorter than 6, so
			// continue ends the outer loop.
			if (mlen <= 0) {
				continue;
			}
			if (buf.length() >= mlen) {
				// onMessage consumes exactly mlen characters through getResponse, so the loop goes
				// on with the next frame.
				onMessage();
				mlen = 0;
			} else {
				break;
			}
		}
		return false;
	}

	/**
	 * Copies the device's lloc node and reports it through SendTcpStatus; the payload needs at
	 * least two bytes. For type 02, a first payload byte of 00 sets lockst and vcl_ant to 1; for
	 * 06 it sets acc and eng to 0; for 10 it sets trunk to 0. Any other first byte gives the
	 * opposite values, and other types send the copied lloc as is.
	 */
	public void parserStatus(BtMsg msg) {
		TreeNode dev = UtilsField.curdev();
		TreeNode param = new TreeNode();
		if (dev != null && msg.msg.length() >= 4) {
			param.copy(dev.node("lloc"));
			if (msg.type.equals("02")) {
				if (msg.msg.substring(0, 2).equals("00")) {
					param.set("lockst", "1");
					param.set("vcl_ant", "1");
				} else {
					param.set("lockst", "0");
					param.set("vcl_ant", "0");
				}
			} else if (msg.type.equals("06")) {
				if (msg.msg.substring(0, 2).equals("00")) {
					param.set("acc", "0");
					param.set("eng", "0");
				} else {
					param.set("acc", "1");
					param.set("eng", "1");
				}
			} else if (msg.type.equals("10")) {
				if (msg.msg.substring(0, 2).equals("00")) {
					param.set("trunk", "0");
				} else {
					param.set("trunk", "1");
				}
			}
			SendTcpStatus.onStatusBt(param);
		}
	}

	/**
	 * Needs a payload of at least five bytes. In byte 0, a set bit 0 gives acc and eng "1"; bits 1
	 * to 6 give "0" when set and "1" when clear. Byte 2 is the volt value, and byte 4 the temp,
	 * negated when byte 3 is above 127. For example, byte 0 of 0x21 gives acc and eng 1, lockst 0,
	 * and every door, dorst and trunk 1.
	 */
	public void parserStatus69(BtMsg msg) {
		TreeNode dev = UtilsField.curdev();
		TreeNode param = new TreeNode();
		char[] result;
		if (dev != null && msg.msg.length() >= 10) {
			result = Hex.hex2char(msg.msg);
			param.copy(dev.node("lloc"));
			param.set("wnd_lf", "0");
			param.set("wnd_lb", "0");
			param.set("wnd_rf", "0");
			param.set("wnd_rb", "0");

			if ((result[0] & 1) > 0) {
				param.set("acc", "1");
				param.set("eng", "1");
			} else {
				param.set("acc", "0");
				param.set("eng", "0");
			}

			param.set("dorst", "0");

			if ((result[0] & 2) > 0) {
				param.set("dor_lf", "0");
			} else {
				param.set("dor_lf", "1");
				param.set("dorst", "1");
			}

			if ((result[0] & 4) > 0) {
				param.set("dor_lb", "0");
			} else {
				param.set("dor_lb", "1");
				param.set("dorst", "1");
			}

			if ((result[0] & 8) > 0) {
				param.set("dor_rf", "0");
			} else {
				param.set("dor_rf", "1");
				param.set("dorst", "1");
			}

			if ((result[0] & 16) > 0) {
				param.set("dor_rb", "0");
			} else {
				param.set("dor_rb", "1");
				param.set("dorst", "1");
			}

			if ((result[0] & 32) > 0) {
				param.set("lockst", "0");
				param.set("vcl_ant", "0");
			} else {
				param.set("lockst", "1");
				param.set("vcl_ant", "1");
			}

			if ((result[0] & 64) > 0) {
				param.set("trunk", "0");
			} else {
				param.set("trunk", "1");
			}

			param.set("volt",
					"" + Integer.parseInt(msg.msg.substring(4, 6), 16));

			// A failed temperature parse leaves temp unset, but fmvolt and fmtmp are still
			// computed and the status is still sent.
			try {
				if (result[3] > 127) {
					param.set("temp",
							"-" + Integer.parseInt(msg.msg.substring(8, 10), 16));
				} else {
					param.set("temp",
							"" + Integer.parseInt(msg.msg.substring(8, 10), 16));
				}
			}
			catch (Exception e) {
			}
			param.set("fmvolt", UtilsField.getStVoltStr(param));
			param.set("fmtmp", UtilsField.getStTempStr(param));
			SendTcpStatus.onStatusBt(param);
		}
	}

	public void onMessage() {
		BtMsg msg = new BtMsg();
		// Takes _req once so the null check and its use in each branch see the same request.
		CmdRequest req = _req;

		TreeNode dev = UtilsField.curdev();
		if (!getResponse(msg) || msg.trcd == null || msg.type == null) {
			return;
		}

		// B1 answers validation; an A7 frame also moves the link to VALID.
		if (msg.type.equals("B1")) {
			btmode = MODE_VALID;
			UtilsField.setBtOnline(UtilsField.tid(), true);
		} else if (msg.type.equals("A7")) {
			if (btmode != MODE_VALID) {
				btmode = MODE_VALID;
				UtilsField.setBtOnline(UtilsField.tid(), true);
			}
		} else if (msg.type.startsWith("B2")) {
			if (req != null) {
				try {
					TreeNode rsp = new TreeNode();
					UtilsField.setRetCode(rsp, "000000");
					CmdHelper.sendMessage(req._slot, 0, rsp);
					parserStatus(msg);
					_req = null;
				} catch (NullPointerException e) {
				}
				UtilsDialog.hideWaiting();
			}
		}
		else if (msg.type.startsWith("A")) {
			if (msg.type.equals("A1") && dev != null) {
				// A1 payload bytes are stored under their setting tags, one byte each; 303461
				// subtracts 48 from its byte, so 0x33 (51) is stored as 03.
				dev.set("303410", msg.msg.substring(0, 2));
				dev.set("303461",
						"0"
								+ (Integer.parseInt(msg.msg.substring(2, 4), 16) - 48));
				dev.set("303435", msg.msg.substring(4, 6));
				dev.set("303411", msg.msg.substring(6, 8));
				dev.set("303431", msg.msg.substring(8, 10));

				Log.e("getvall 303401", msg.msg);
				Log.e("getvall 303410", dev.get("303410"));
				Log.e("getvall 303461", dev.get("303461"));
				Log.e("getvall 303435", dev.get("303435"));
				Log.e("getvall 303411", dev.get("303411"));
				Log.e("getvall 303431", dev.get("303431"));
			}
			// A frame of any A type completes the pending request the same way as B2; if a
			// NullPointerException interrupts this, _req stays set.
			if (req != null) {
				try {
					TreeNode rsp = new TreeNode();
					UtilsField.setRetCode(rsp, "000000");
					CmdHelper.sendMessage(req._slot, 0, rsp);
					parserStatus(msg);
					_req = null;
				} catch (NullPointerException e) {
				}
				UtilsDialog.hideWaiting();
			}
		}
	}

	/**
	 * Cuts the first mlen characters off buf and parses them; with mlen 0 it cuts an empty string,
	 * which parseMsg rejects.
	 */
	@Override
	public boolean getResponse(BtMsg msg) {
		String strpack;
		if (buf.length() >= mlen) {
			strpack = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			return parseMsg(strpack, msg);
		}
		return false;
	}

	/**
	 * Splits a frame into type, length byte (kept as trsq), payload and checksum; for example,
	 * A60103FB gives type A6, trsq 01 and msg 03.
	 */
	public boolean parseMsg(String strpack, BtMsg msg) {
		boolean rslt = true;
		if (strpack.length() < 6) {
			return false;
		}
		if (chkRsp(strpack)) {
			msg.type = strpack.substring(0, 2);
			msg.trsq = strpack.substring(2, 4);
			msg.msg = strpack.substring(4, strpack.length() - 2);
			msg.trcd = msg.type;
			msg.pack = strpack;
		} else {
			rslt = false;
			Log.e("lzhBLECY002", "invalid response:" + strpack);
		}

		return rslt;
	}

	/**
	 * Cancels and drops the timer under _lock; with no timer set, the call does nothing.
	 */
	@Override
	public void clear() {
		_lock.lock();

		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
		_lock.unlock();

	}

	@Override
	synchronized public void checkThread() {

		runThread();
	}

	/**
	 * Every fourth tick resends validation while the link is not validated, and every second tick
	 * requests RSSI while connected. After _thtime has passed, the pending request's handler is
	 * signalled, or EC0174 is returned without one. Otherwise, once the time passes _req._expire
	 * minus 3, EC0177 is returned; either way _req is cleared.
	 */
	public void runThread() {
		_validseq++;
		_stimer = System.currentTimeMillis();
		if (BluetoothControl.isConnected()) {
			if (btmode < MODE_VALID) {
				if (_validseq % 4 == 0) {
					sendValid();
				}
			}

			if (_validseq % 2 == 0) {
				BluetoothControl.onReadRemoteRssi();
			}
		}

		try {
			if (_req != null) {
				if (_stimer > _thtime) {
					if (_req._hb != null) {
						_req._hb.sendEmptyMessage(0);
					} else {
						UtilsMsg.response(_req._slot, _req._mode, "EC0174");
					}
					_req = null;
				} else {
					if (_stimer > _req._expire - 3) {
						UtilsDialog.hideWaiting();
						UtilsMsg.response(_req._slot, _req._mode, "EC0177");
						_req = null;
					}
				}
			}
		} catch (Exception e) {
			UtilsDialog.hideWaiting();
		}
	}

	/**
	 * Frame layout is cmd, payload length in bytes as two hex digits, payload and checksum. For
	 * example, A6 with payload 03 gives header A60103, sum 01+03 = 4 and ~4 & 0xFF = FB, so the
	 * frame is A60103FB.
	 */
	public String getCmd(String cmd, String strend, boolean encrc) {
		gsSequence++;
		if (gsSequence > 255)
			gsSequence = 0;
		String header = String.format("%s%02X%s", cmd, strend.length() / 2,
				strend);
		char[] buf = Hex.hex2char(header);
		int bt = buf.length;

		int crcnum = 0;
		int gm;
		int bb;

		// checksum: inverted low byte of the sum of all bytes after the command byte
		for (int bi = 1; bi < bt; bi++) {
			crcnum += buf[bi];
		}
		gm = crcnum % 256;
		bb = (~(gm)) & 0xFF;

		return String.format("%s%02X", header, bb);
	}

	public boolean chkRsp(String str) {
		return true;
	}

	@Override
	public boolean isValid() {
		return (btmode == MODE_VALID);
	}

	/**
	 * True from setConnect(true) onward, even before validation; isValid requires the VALID state.
	 */
	public boolean isConnect() {
		return (btmode != MODE_UNKNOWN);
	}

	/**
	 * The firmware update hooks have empty bodies and send nothing.
	 */
	@Override
	public void sendFirmCheck(String fileName) {
	}

	@Override
	public void sendFirmInfo(String fileName) {
	}

	@Override
	public void initFrimUpdate(OnBleMsg bm, int crcTotal) {

	}

	@Override
	public void sendFirm(String fileName) {
	}

	@Override
	public void sendFirmUpdate(String strfile) {
	}

	@Override
	public String getValid() {
		return cmdValid("");
	}

	/**
	 * Maps a setting tag to a frame, and an unknown tag gives an empty string. 303130 and 303131
	 * both produce the A6 03 frame, and value tags send the hex payload stored under the same tag
	 * in dat.
	 */
	@Override
	public String getCmd(String tag, TreeNode dat) {
		String cmdStr = "";
		if (tag.equals("303130")) {
			cmdStr = getCmd("A6", "03", btencode);
		} else if (tag.equals("303131")) {
			cmdStr = getCmd("A6", "03", btencode);
		} else if (tag.equals("303101")) {
			cmdStr = getCmd("A6", "04", btencode);

		} else if (tag.equals("303125")) {
			cmdStr = getCmd("A6", "06", btencode);
		} else if (tag.equals("303120")) {
			cmdStr = getCmd("A6", "05", btencode);
		} else if (tag.equals("303110")) {
			cmdStr = getCmd("A6", "02", btencode);
		} else if (tag.equals("303115")) {
			cmdStr = getCmd("A6", "01", btencode);
		} else if (tag.equals("303143")) {
			cmdStr = getCmd("A9", "01", btencode);
		} else if (tag.equals("303144")) {
			cmdStr = getCmd("A9", "00", btencode);
		} else if (tag.equals("303401")) {
			cmdStr = getCmd("A1", "", btencode);
		} else if (tag.equals("303410")) {
			cmdStr = getCmd("A2", dat.get("303410"), btencode);
		} else if (tag.equals("303461")) {
			cmdStr = getCmd("A3", dat.get("303461"), btencode);
		} else if (tag.equals("303411")) {
			cmdStr = getCmd("A4", dat.get("303411"), btencode);
		} else if (tag.equals("303431")) {
			cmdStr = getCmd("A5", dat.get("303431"), btencode);
		} else if (tag.equals("303435")) {
			cmdStr = getCmd("A8", dat.get("303435"), btencode);
		} else if (tag.equals("303330")) {

			// The old password is cut to six characters and hex-encoded before it is compared with
			// _paswd. A mismatch hides the wait dialog, raises actions.device.303323_opwd and
			// returns an empty command; a match returns a B2 frame carrying the hex-encoded new
			// password.
			String new_paswd = dat.get("new_pwd");
			String paswd = dat.get("paswd");
			if (paswd.length() > 6) {
				paswd = paswd.substring(0, 6);
			}
			paswd = Hex.stringToHexString(paswd);

			if (!paswd.equals(_paswd)) {
				UtilsDialog.hideWaiting();
				CmdHelper.callAction("actions.device.303323_opwd", -1, "");
			} else {
				_setpaswd = Hex.stringToHexString(new_paswd);
				return getCmd("B2", _setpaswd, btencode);
			}
		}
		return cmdStr;
	}

	/**
	 * These hooks do nothing and always return 0.
	 */
	@Override
	public int bleShake() {
		return 0;
	}

	@Override
	public int bleUnLock() {
		return 0;
	}

	@Override
	public int bleLock() {
		return 0;
	}
}
