/*
 * Stores a new Bluetooth authorization record for the current terminal when the configured mode is
 * "add", then pops the current controller whatever happened. The record goes under auths, then
 * tid, then idx, is filled mostly from the incoming data, and the whole auths tree is saved.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;

public class ActionBLEAuth implements IAction, IAction.Delegate {
    TreeNode _cfg;
    int _slot;
    int _vid;
    @Override
    public int execute(TreeNode parent, TreeNode cfg, final TreeNode data, final int slot, final int vid) {
        String mode = cfg.get("mode");

        TreeNode auths = UtilsField.auths();
        String tid = UtilsField.tid();
        // With no current terminal id nothing is stored, but the controller is still popped.
        if(!tid.isEmpty()){

            if(mode.equals("add")) {
                // The key is epoch seconds as eight hex digits, e.g. 1700000000 gives "6553F100",
                // so two adds in the same second write to the same node.
                String idx = String.format("%08X", System.currentTimeMillis()/1000);

                TreeNode a = auths.node(tid).node(idx);
                a.set("idx", idx);
                a.set("tid", data.get("term_id"));
                a.set("dev_name", data.get("term_id"));
                a.set("paswd", UtilsBt.getPaswd(data.get("paswd")));
                a.set("auth_time", "" + System.currentTimeMillis());
                a.set("atbgsdt", data.get("atbgsdt"));
                a.set("atedsdt", data.get("atedsdt"));
                a.set("auth_usr", data.get("auth_usr"));
                a.set("auth_lname", data.get("auth_lname"));

                // auth_begin and auth_end hold the same values as atbgsdt and atedsdt.
                a.set("auth_begin", data.get("atbgsdt"));
                a.set("auth_end", data.get("atedsdt"));
                UtilsField.saveAuths(auths);
            }
        }

        ControllerHelper.popControler(true);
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
