/*
 * Changes one field of the current device record as the config describes, then asks for an update
 * and reports 0 to the slot. An empty mode writes the configured value; add and sub move by step
 * and clamp, addcyc and subcyc wrap to the opposite bound, and not and nor set the field to 0 if
 * positive, else 1. Numbers are read as int unless number is "float". After any non-empty mode,
 * rules tie air.sw, air.auto, air.fw_fog and air.ac together.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionDeviceSetStatus implements IAction, IAction.Delegate {
    TreeNode _cfg;
    int _slot;
    int _vid;
    int _wait;
    @Override
    public int execute(TreeNode context, TreeNode cfg, final TreeNode data, final int slot, final int vid) {
        // Checked for null below; a null device leaves every field unchanged.
        TreeNode td = UtilsField.curdev();
        String field = cfg.get("field");
        String mode = cfg.get("mode");

        _slot = slot;
        _cfg = cfg;

        boolean isUpdate = false;
        // Every mode needs a device and a field name; empty mode copies the configured value into
        // the field directly.
        if(mode.isEmpty()) {
            if(td != null && !field.isEmpty()){
                td.set(cfg.get("field"), cfg.get("value"));
                isUpdate = true;
            }
        }else if(field.isEmpty() || td == null) {
        }else {
            if (mode.equals("add")) {
                // Each numeric mode branches on number; any value other than "float" takes the int
                // path.
                if(_cfg.get("number").equals("float")) {
                    float fstep = _cfg.getFloat("step");
                    float fmin = _cfg.getFloat("min");
                    float fmax = _cfg.getFloat("max");
                    float fvalue = td.getFloat(field);
                    // Float example: value 24.5, step 1 and max 25 give 25.5, clamped to 25.0 and
                    // stored as "25.0".
                    fvalue += fstep;
                    if (fvalue > fmax) fvalue = fmax;
                    if (fvalue < fmin) fvalue = fmin;
                    td.set(field, "" + fvalue);
                    if (_cfg.get("nexstep").equals("1")) {
                        // A neighbour past max or min is left empty.
                        if (fvalue + fstep > fmax) {
                            td.set(field + "_up", "");
                        } else {
                            td.set(field + "_up", "" + (fvalue + fstep));
                        }
                        if (fvalue - fstep < fmin) {
                            td.set(field + "_down", "");
                        } else {
                            td.set(field + "_down", "" + (fvalue - fstep));
                        }
                    }
                }else
                {
                    // Int path: step, min, max and the field are all read as ints.
                    int step = _cfg.getInt("step");
                    int min = _cfg.getInt("min");
                    int max = _cfg.getInt("max");
                    int value = td.getInt(field);
                    value += step;
                    if(value > max) value = max;
                    if(value < min) value = min;
                    td.set(field, ""+value);
                    // Int example: value 29, step 2, min 16 and max 30 give 31, clamped to 30;
                    // then _up is empty because 32 > 30, and _down is 28.
                    if (_cfg.get("nexstep").equals("1")) {
                        if(value + step > max) { td.set(field+"_up", "");
                        }else {
                            td.set(field+"_up", ""+(value+step));
                        }
                        if(value - step < min) {
                            td.set(field+"_down", "");
                        }else {
                            td.set(field+"_down", ""+(value-step));
                        }
                    }
                }
                isUpdate = true;
            }else if (mode.equals("addcyc")) {
                // Wraps instead of clamping: min 16, max 30, step 1 and value 30 give 31, which
                // becomes 16. There is no clamp below min, and _up and _down are not touched.
                if(_cfg.get("number").equals("float")) {
                    float step = _cfg.getFloat("step");
                    float min = _cfg.getFloat("min");
                    float max = _cfg.getFloat("max");
                    float value = td.getFloat(field);
                    value += step;
                    if(value > max) value = min;
                    td.set(field, ""+value);
                }else {
                    int step = _cfg.getInt("step");
                    int min = _cfg.getInt("min");
                    int max = _cfg.getInt("max");
                    int value = td.getInt(field);
                    value += step;
                    if(value > max) value = min;
                    td.set(field, ""+value);
                }
                isUpdate = true;
            }else if (mode.equals("subcyc")) {
                if(_cfg.get("number").equals("float")) {
                    float step = _cfg.getFloat("step");
                    float min = _cfg.getFloat("min");
                    float max = _cfg.getFloat("max");
                    float value = td.getFloat(field);
                    value -= step;
                    if(value < min) value = max;
                    td.set(field, ""+value);
                }else {
                    int step = _cfg.getInt("step");
                    int min = _cfg.getInt("min");
                    int max = _cfg.getInt("max");
                    int value = td.getInt(field);
                    value -= step;
                    if(value < min) value = max;
                    td.set(field, ""+value);
                }
                isUpdate = true;
            }else if (mode.equals("sub")) {
                if(_cfg.get("number").equals("float")) {
                    float step = _cfg.getFloat("step");
                    float min = _cfg.getFloat("min");
                    float max = _cfg.getFloat("max");
                    float value = td.getFloat(field);
                    value -= step;
                    if(value < min) value = min;
                    td.set(field, ""+value);
                    if (_cfg.get("nexstep").equals("1")) {
                        if(value + step > max) {
                            td.set(field+"_up", "");
                        }else {
                            td.set(field+"_up", ""+(value+step));
                        }
                        if(value - step < min) {
                            td.set(field+"_down", "");
                        }else {
                            td.set(field+"_down", ""+(value-step));
                        }
                    }
                }else {
                    int step = _cfg.getInt("step");
                    int min = _cfg.getInt("min");
                    int max = _cfg.getInt("max");
                    int value = td.getInt(field);
                    value -= step;
                    if(value < min) value = min;
                    td.set(field, ""+value);
                    if (_cfg.get("nexstep").equals("1")) {
                        if(value + step > max) {
                            td.set(field+"_up", "");
                        }else {
                            td.set(field+"_up", ""+(value+step));
                        }
                        if(value - step < min) {
                            td.set(field+"_down", "");
                        }else {
                            td.set(field+"_down", ""+(value-step));
                        }
                    }
                }
                isUpdate = true;
            }else if (mode.equals("not") || mode.equals("nor")) {
                if(td.getInt(field) > 0) {
                    td.set(field, "0");
                }else{
                    td.set(field, "1");
                }
                isUpdate = true;
            }

            // Switching air off also clears auto, fw_fog and ac.
            if(field.equals("air.sw") && td.getInt(field) == 0) {
                td.set("air.auto", "0");
                td.set("air.fw_fog", "0");
                td.set("air.ac", "0");
                isUpdate = true;
            }
            // Turning auto on forces air.sw and air.ac to 1.
            if(field.equals("air.auto") && td.getInt(field) > 0) {
                td.set("air.sw", "1");
                td.set("air.ac", "1");
                isUpdate = true;
            }
            // Turning fw_fog on turns auto off. These air rules are skipped for an empty mode,
            // which never enters this branch.
            if(field.equals("air.fw_fog") && td.getInt(field) > 0) {
                td.set("air.auto", "0");
                isUpdate = true;
            }

        }
        // The update goes out only when some field was written.
        if(isUpdate) {
            UtilsField.sendUpdate(0, null);
        }
        // Sent whatever happened, including when the device or field is missing.
        CmdHelper.sendMessage(_slot, 0, null);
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
        // Reports 0 to the slot saved by execute.
        CmdHelper.sendMessage(_slot, 0, null);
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
