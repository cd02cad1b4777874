package com.mivenex.ble;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.TreeNode;

/** One key module's protocol over BLE frames (hex). */
public abstract class IBleCmd {
	/** The last command frame, sent again when its ack is late. */
	protected String _lscmd = "";
	/** When the last command frame was built. */
	protected long _lst = 0;

	public abstract void sendCmd(CmdRequest req);

	public abstract void sendValid();

	/**
	 * BLESend.sendValid calls this with true while not yet connected, and calls sendValid once
	 * connected.
	 */
	public abstract void setConnect(boolean connect);

	public abstract boolean onRecvice(String frame);

	public abstract boolean getResponse(BtMsg msg);

	/**
	 * BLESend.setDisConnect calls this on disconnect.
	 */
	public abstract void clear();

	/**
	 * BLESend.checkThread calls this only while a device is current.
	 */
	public abstract void checkThread();

	public abstract void initFrimUpdate(OnBleMsg bm, int slot);

	public abstract void sendFirm(String firm);

	public abstract void sendFirmCheck(String firm);

	public abstract void sendFirmInfo(String firm);

	public abstract void sendFirmUpdate(String firm);

	public abstract boolean isValid();

	public abstract boolean isConnect();

	public abstract String getValid();

	public abstract String getCmd(String trcd, TreeNode keys);

	public abstract int bleLock();

	public abstract int bleShake();

	public abstract int bleUnLock();
}
