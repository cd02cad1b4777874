package com.mivenex.ble;

import com.mivenex.Utils.TreeNode;

/** The keyless-entry distances (m) from the device's ble config "dis": imin, imax, omin, omax. */
public class UtilsIBeacon {
	public void updateDisList() {
		TreeNode cfg = BluetoothControl.bleCfg();
		// With no config or no "dis" node, the earlier distances stay in place.
		if (cfg == null || !cfg.has("dis")) return;
		TreeNode d = cfg.node("dis");
		BluetoothControl._imin = d.getDouble("imin");
		BluetoothControl._imax = d.getDouble("imax");
		BluetoothControl._omin = d.getDouble("omin");
		BluetoothControl._omax = d.getDouble("omax");
	}
}
