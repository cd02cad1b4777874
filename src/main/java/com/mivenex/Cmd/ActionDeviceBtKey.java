/*
 * Disconnects Bluetooth when the configured mode is "disconnect"; any other mode does nothing.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.ble.BluetoothControl;

public class ActionDeviceBtKey implements IAction, IAction.Delegate {
    TreeNode _cfg;
    int _slot;
    int _vid;
    @Override
    public int execute(TreeNode context, TreeNode cfg, final TreeNode data, final int slot, final int vid) {
        String mode = cfg.get("mode");
        // Mode is compared exactly, case included.
        if(mode.equals("disconnect")) {
            BluetoothControl.disconnect();
        }

        // It sends no message to the slot, and all delegate callbacks are empty.
        return 0;
    }

    @Override
    public String type() {
        return "";
    }

    @Override
    public void beginExecute(int oid, TreeNode data) {

    }

    @Override
    public void finishExecute(int oid, TreeNode data) {

    }

    @Override
    public void endExecute(int oid, TreeNode data) {

    }

    @Override
    public void exceptinExecute(int oid, TreeNode data) {

    }

    @Override
    public void finish(TreeNode in, TreeNode data) {

    }
}
