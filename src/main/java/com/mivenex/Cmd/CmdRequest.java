package com.mivenex.Cmd;

import android.os.Handler;

import com.mivenex.Utils.TreeNode;

/** One transaction on its way to the server or the key module, and its reply. */
public class CmdRequest {
	public String _trcd = "";
	public TreeNode _keys = new TreeNode();
	public TreeNode _cfg;
	public TreeNode _trecv;
	public int _slot;
	/**
	 * Display mode: above 0 the waiting dialog is shown for this request.
	 */
	public int _mode;
	public int _ret;
	public int _port;
	/**
	 * Milliseconds, used for both the connect and the wait for the reply line.
	 */
	public long _timeout;
	/**
	 * Absolute wall-clock milliseconds: send time plus _timeout.
	 */
	public long _expire;
	public String _ip = "", _domain = "", _domain2 = "", _domain3 = "";
	public String _req = "";
	public String _rsp = "";
	public String _seq = "";
	public String _bleparm = "";
	/** Reply (arg1 0 with this request as obj) or failure (arg1 -1). */
	public Handler _h;
	/** BLE: told of a failure, with the reply's JSON as obj when there is one. */
	public Handler _hb;
	/** BLE: told when the module acknowledges. */
	public Handler _hbs;
}
