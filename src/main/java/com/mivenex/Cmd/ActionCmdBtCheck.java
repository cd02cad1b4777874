/*
 * Sends the TCP command whose code is in the config's "code" entry, in the display mode
 * UtilsField.getCmdMode derives from the config, and returns 0 at once. Of the delegate callbacks
 * only exceptinExecute reports back, passing oid and data to the saved slot.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.Callback;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionCmdBtCheck implements IAction, IAction.Delegate
{
    protected int _slot;
    protected TreeNode _cfg;

    @Override
    public int execute(TreeNode parent, TreeNode cfg, final TreeNode data, int slot, int vid)
    {
        _cfg = cfg;
        _slot = slot;

        String trcd = cfg.get("code");

        int disp = UtilsField.getCmdMode(cfg);
        Command.sendTcp(trcd, cfg, data, disp ,slot);

        return 0;
    }

    /**
     * Alert callback that ignores its argument and does nothing.
     */
    static Callback.Alert alertCallback = new Callback.Alert() {
        @Override
        public void execute(int arg) {
        }
    };

    @Override
    public String type() { return "fldcmp";}

    @Override
    public void finish(TreeNode in, TreeNode data) {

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
        CmdHelper.sendMessage(_slot, oid, data);
    }
}
