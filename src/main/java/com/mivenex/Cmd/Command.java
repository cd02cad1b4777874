package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BLESend;
import com.mivenex.export.UtilsDialog;

/**
 * Sends a transaction: to the server over TCP, or in BLE mode to the key module. A display mode
 * above 0 shows the waiting dialog. The server's reply goes to the windows registered with
 * ControllerHelper.regNotify, then to the slot: "000000" goes on, any other ret_code (EC0101 when
 * the server cannot be reached, EC0102 for a reply that is not JSON) goes to the step's delegate.
 */
public class Command {
	public static void sendTcp(String trcd, TreeNode cfg, TreeNode data, final int disp, int slot) {
		final CmdRequest req = new CmdRequest();
		req._trcd = trcd;
		req._cfg = cfg;
		req._keys = data;
		req._slot = slot;
		req._mode = disp;
		req._timeout = Server.getTimeout();
		// e.g. a 10000 ms time-out sent at t expires at t + 10000.
		req._expire = System.currentTimeMillis() + req._timeout;
		if (disp > 0) UtilsDialog.showWaiting(Lang.get("lang.tips.wait_srv"));
		if (UtilsField.bleMode()) {
			req._hb = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					TreeNode rs = new TreeNode();
					// A failure with no JSON, or JSON that does not parse, is reported as EC0175.
					if (!(msg.obj instanceof String) || !TreeJson.parse(rs, (String) msg.obj)) UtilsField.setRetCode(rs, "EC0175");
					failed(req, rs);
				}
			};
			// BLESend takes over from here; none of the TCP fields below are set for BLE.
			BLESend.sendCmd(req);
			return;
		}
		req._ip = Server.getIp();
		req._domain = Server.getDomain();
		req._domain2 = Server.getDomain2();
		req._domain3 = Server.getDomain3();
		req._port = Server.getPortCmd();
		req._req = CmdBuilder.getTcp(trcd, data);
		req._h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (disp > 0) UtilsDialog.hideWaiting();
				TreeNode rs = new TreeNode();
				// arg1 is ConnTcp's result: -1 when connect, send or read failed or the server
				// closed without sending a line.
				if (msg.arg1 != 0) UtilsField.setRetCode(rs, "EC0101");
				else if (!TreeJson.parse(rs, req._rsp) || !rs.has("sys_head")) {
					// Drops whatever a partial parse left, so the failure carries only the ret
					// code.
					rs.clear();
					UtilsField.setRetCode(rs, "EC0102");
				}
				// Parsed back from the sent JSON, so listeners see the same sys_head and body the
				// server got.
				TreeNode rq = new TreeNode();
				TreeJson.parse(rq, req._req);
				// Listeners hear every reply, failures included, before the chain goes on or
				// fails.
				ControllerHelper.onNotify(rq, rs);
				if (rs.get("sys_head.ret_code").equals("000000")) CmdHelper.sendMessage(req._slot, 0, rs);
				else failed(req, rs);
			}
		};
		ConnTcp.putRequest(req);
	}

	static void failed(CmdRequest req, TreeNode rs) {
		IAction.Delegate d = CmdHelper.delegate(req._slot);
		// A delegate step handles the failure itself and its slot stays open; otherwise -1 ends
		// the chain.
		if (d != null) d.exceptinExecute(-1, rs);
		else CmdHelper.sendMessage(req._slot, -1, rs);
	}
}
