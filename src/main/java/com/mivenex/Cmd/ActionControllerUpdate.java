/*
 * Pushes the incoming data into the fields of the main activity's top controller and reports 0 to
 * the slot at once; the delegate callbacks are empty.
 */
package com.mivenex.Cmd;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Utils.TreeNode;

public class ActionControllerUpdate implements IAction, IAction.Delegate
{
    int _slot;
    int _vid;
    TreeNode _cfg;
    @Override
    public int execute(TreeNode parent, TreeNode cfg, final TreeNode data, final int slot, final int vid) {

        ConfigController ctrl = MainActivity.topActivity().topController();
        // With no top controller the update is skipped, but the slot still gets 0.
        if(ctrl != null) {
            ctrl.updateField(data);
        }
        CmdHelper.sendMessage(slot, 0, null);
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
