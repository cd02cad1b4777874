/*
 * Turns on fingerprint unlock after a successful fingerprint check. When a check is possible and
 * mode is "set", success sets touchid to 1 and drawpwd to 0, refreshes the view, saves the config
 * and reports 0 to the slot. Failure sets touchid to 0 and saves, with no slot message. When
 * canAuthenticate gives no positive result the slot gets -1; with any other mode nothing is
 * reported.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.touchid.fingerprint.FingerprintCallback;
import com.touchid.fingerprint.FingerprintVerifyManager;

public class ActionBlePaswd implements IAction
{
    protected int _vid;
    protected int _slot;
    protected TreeNode _cfg;
    @Override
    public int execute(TreeNode context, TreeNode cfg, final TreeNode data, int slot, final int vid)
    {
        // Kept in fields because the fingerprint callback reads them after execute has returned.
        _cfg = cfg;
        _slot = slot;
        _vid = vid;

        if(FingerprintVerifyManager.canAuthenticate(ConfigActivity.topActivity()) > 0)
        {
            if(_cfg.get("mode").equals("set")) {
                FingerprintVerifyManager.authenticate(ConfigActivity.topActivity(), new FingerprintCallback() {
                    // onNoneEnrolled, onCancel, onHwUnavailable and onUsepwd are empty, so in
                    // those cases the slot gets no reply either.
                    @Override
                    public void onNoneEnrolled() {
                    }

                    @Override
                    public void onSucceeded() {
                        UtilsField.config().set("touchid","1");
                        UtilsField.config().set("drawpwd","0");
                        ViewHelper.updateField(_vid, UtilsField.config());
                        UtilsField.saveConfig();
                        CmdHelper.sendMessage(_slot, 0, null);
                    }
                    @Override
                    public void onFailed() {
                        UtilsField.config().set("touchid","0");
                        UtilsField.saveConfig();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onHwUnavailable() {
                    }

                    @Override
                    public void onUsepwd() {
                    }
                });
            }
        }
        else
        {
            CmdHelper.sendMessage(_slot, -1, null);
        }
        return 0;
    }

    @Override
    public void finish(TreeNode in, TreeNode data)
    {

    }

    @Override
    public String type() { return "settouch";}
}
