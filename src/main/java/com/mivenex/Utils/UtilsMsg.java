package com.mivenex.Utils;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;

/** Ends a waiting request with an error code. */
public class UtilsMsg {
	public static void response(CmdRequest req, int mode, String code) {
		// A null request shows nothing and sends no reply.
		if (req != null) response(req._slot, mode, code);
	}

	/**
	 * The slot gets -1 and a reply holding the code; with a display mode above 0 the user also sees
	 * the code's text (lang.err.&lt;code&gt;).
	 */
	public static void response(int slot, int mode, String code) {
		// The tip is posted before the reply is sent.
		if (mode > 0) UtilsTips.showTips(Lang.get("lang.err." + code));
		TreeNode rsp = new TreeNode();
		UtilsField.setRetCode(rsp, code);
		// -1 goes with a reply whose sys_head.ret_code holds the code.
		CmdHelper.sendMessage(slot, -1, rsp);
	}
}
