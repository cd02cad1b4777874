/*
 * Logs each BLE control exchange as up to three JSON rows in the local bletrs table and uploads
 * them to the server one row at a time. addCtrl starts a cycle by rebuilding the shared static
 * record _lcmd at step 1; addResponse adds step 2 and addStatus adds step 3 and clears it, and
 * both return early until addCtrl has set sdt. Each stored row triggers send(), which queues the
 * oldest row as a 303990 request; the hCall handler deletes the row the server acknowledges and
 * queues the next one, so uploads run as a chain.
 */
package com.mivenex.Cmd;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.DbUtil;
import com.mivenex.Utils.MyDatabaseHelper;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.IViewCreator;

import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Records BLE control steps in the local "bletrs" table and uploads them
 * to the server one record at a time.
 */
public class ActionBleSync implements IAction, IAction.Delegate, ICommand
{
    protected TreeNode _cfg;
    protected int _slot;
    protected int _vid;
    protected IViewCreator _proc;

    CmdRequest _req = new CmdRequest();
    /**
     * Sequence number shared by every row of the current cycle; it appears in both the skey and
     * the ssn field.
     */
    static int _seq = 1;
    /**
     * Last step recorded for _lcmd; addResponse filters codes only at step 1 and addStatus only at
     * step 2.
     */
    static int _step = 0;
    static TreeNode _lcmd = new TreeNode();
    static int _spos = 0;

    private static ReentrantLock _lock = new ReentrantLock();
    /**
     * Epoch seconds of the last send() that started an upload, used for the 60-second override.
     */
    static long _t = 0;
    static String[] _cmds;
    static int _retry;

    public static void addCtrl(CmdRequest request)
    {
        long t = System.currentTimeMillis() / 1000;
        // Past 999999 the counter restarts at a random value from 0 to 9998, e.g. 999999 becomes
        // 1000000 and is replaced.
        if(++_seq > 999999) {
            _seq = (int)(Math.random() * 9999) % 9999;
        }
        // Row key is seconds_seq_step, e.g. 1700000000_42_0 for the first row; interSend reads
        // rows in ascending string order of this key.
        String skey = String.format(Locale.getDefault(), "%d_%d_0", t, _seq);

        // A fresh record replaces any unfinished earlier cycle; request keys are copied first, so
        // the fields set below override them.
        _lcmd = new TreeNode();
        _lcmd.copy(request._keys);
        _lcmd.set("trcd", request._trcd);
        _lcmd.set("sdt", "" + t);
        _lcmd.set("tid", UtilsField.tid());
        _lcmd.set("ssn", _seq + "");

        _lcmd.set("step", "1");
        _step = 1;
        _lcmd.set("channel", "ble");

        // Gets a default of 000000 only when the request keys carry no ret_code.
        if(_lcmd.get("ret_code").isEmpty()) {
            _lcmd.set("ret_code", "000000");
        }
        String json = _lcmd.toJson();

        long ret = DbUtil.getInstance().addCtrl(skey, json);
        // The upload is started only when addCtrl returns a positive value.
        if(ret > 0) {
            send();
        }
    }

    /**
     * Records step 2, with the reply text in response and the end time in sdt_end.
     */
    public static void addResponse(String trcd, String msg)
    {
        long t = System.currentTimeMillis() / 1000;
        // No cycle in progress, so the reply is not recorded.
        if(_lcmd.get("sdt").isEmpty()){
            return;
        }
        // At step 1 a reply whose code differs from the command's is dropped, apart from 303110
        // for a 303112 or 303113 command and 303115 for a 303117 or 303118 command.
        if(_step == 1 && _lcmd.get("trcd").equals(trcd) == false
                &&
                (!trcd.equals("303110") || !_lcmd.get("trcd").equals("303112") && !_lcmd.get("trcd").equals("303113"))
                &&
                (!trcd.equals("303115") || !_lcmd.get("trcd").equals("303117") && !_lcmd.get("trcd").equals("303118"))
        ) {
            return;
        }
        _lcmd.set("step", "2");
        _lcmd.set("sdt_end", "" + t);
        _lcmd.set("response", msg);

        _step = 2;
        String json = _lcmd.toJson();
        String skey = String.format(Locale.getDefault(),"%d_%d_2", t, _seq);

        long ret = DbUtil.getInstance().addCtrl(skey, json);
        if(ret > 0) {
            send();
        }
    }

    /**
     * Same as the two-argument form, except msg is compared as the reply code and no response text
     * is stored.
     */
    public static void addResponse(String msg)
    {
        long t = System.currentTimeMillis() / 1000;
        if(_lcmd.get("sdt").isEmpty()){
            return;
        }
        if(_step == 1 && _lcmd.get("trcd").equals(msg) == false
                &&
                (!msg.equals("303110") || !_lcmd.get("trcd").equals("303112") && !_lcmd.get("trcd").equals("303113"))
                &&
                (!msg.equals("303115") || !_lcmd.get("trcd").equals("303117") && !_lcmd.get("trcd").equals("303118"))
        ) {
            return;
        }
        _lcmd.set("step", "2");
        _lcmd.set("sdt_end", "" + t);

        _step = 2;
        String json = _lcmd.toJson();
        String skey = String.format(Locale.getDefault(),"%d_%d_2", t, _seq);

        long ret = DbUtil.getInstance().addCtrl(skey, json);
        if(ret > 0) {
            send();
        }
    }

    /**
     * Records step 3 with sdt_st and ends the cycle. The code filter applies only when _step is 2;
     * from step 1 or 3 the status is recorded whatever trcd is.
     */
    public static void addStatus(String trcd){
        long t = System.currentTimeMillis() / 1000;
        if(_lcmd.get("sdt").isEmpty()){
            return;
        }
        if(_step == 2 && _lcmd.get("trcd").equals(trcd) == false
                &&
                (!trcd.equals("303110") || !_lcmd.get("trcd").equals("303112") && !_lcmd.get("trcd").equals("303113"))
                &&
                (!trcd.equals("303115") || !_lcmd.get("trcd").equals("303117") && !_lcmd.get("trcd").equals("303118"))
                ) {
            return;
        }
        _lcmd.set("step", "3");
        _lcmd.set("sdt_st", "" + t);

        _step = 3;
        String json = _lcmd.toJson();
        String skey = String.format(Locale.getDefault(),"%d_%d_3", t, _seq);

        long ret = DbUtil.getInstance().addCtrl(skey, json);
        if(ret > 0) {
            send();
        }
        // Cleared even when the row wasn't stored, so a later response or status stops at the sdt
        // check until addCtrl runs again.
        _lcmd.clear();
    }

    /**
     * Only one upload starts at a time; if another thread holds the lock, a new send is refused
     * unless the last start was 60 seconds or more ago.
     */
    static int send()
    {
        long t = System.currentTimeMillis() / 1000;
        // When the lock is busy but 60 seconds have passed, the upload starts anyway without
        // holding the lock.
        if(_lock.tryLock() == false){
            if(t - _t < 60){
                return -1;
            }
        }
        _t = t;
        // A new instance per upload, so each chain has its own hCall handler, recv tree and _req.
        new ActionBleSync().interSend();
        return 0;
    }

    /**
     * Starts an upload without taking the lock; the action itself reports nothing to the slot.
     */
    @Override
    public int execute(TreeNode context, TreeNode cfg, final TreeNode data, final int slot, final int vid)
    {
        interSend();

        return 0;
    }

    @Override
    public String type() { return "fldcmp";}

    @Override
    public int send(String trcd, TreeNode data, TreeNode cfg, int slot, int vid) {
        return 0;
    }

    @Override
    public void onRequestCompleted(int retCode, String trcd) {
    }

    @Override
    public void setDelegate(IAction.Delegate delegate) {
    }

    /**
     * Forwards oid and data to the slot held in _slot, then removes that slot; exceptinExecute
     * does the same.
     */
    @Override
    public void finishExecute(int oid, TreeNode data) {
        CmdHelper.sendMessage(_slot, oid, data);
        CmdHelper.delSlot(_slot);
    }

    @Override
    public void exceptinExecute(int oid, TreeNode data) {
        CmdHelper.sendMessage(_slot, oid, data);
        CmdHelper.delSlot(_slot);
    }

    @Override
    public void beginExecute(int oid, TreeNode data) {
    }

    @Override
    public void endExecute(int oid, TreeNode data) {
    }

    @Override
    public void finish(TreeNode in, TreeNode data) {
    }

    protected TreeNode recv;

    void interSend()
    {
        //查sql
        MyDatabaseHelper db = DbUtil.getDatabase();
        String sql = String.format("select skey,val from bletrs order by skey asc limit 1");
        // With a limit of 1 the loop body runs at most once, so only the oldest row by skey is
        // queued.
        Cursor cursor = db.query("bletrs", new String[]{"skey", "val"}, null, null, null, null, "skey asc", "1");

        while(cursor.moveToNext()) {
            String val = cursor.getString(cursor.getColumnIndex("val"));
            String skey = cursor.getString(cursor.getColumnIndex("skey"));

            CmdRequest req = new CmdRequest();
            req._keys = new TreeNode();
            TreeJson.parse(req._keys, val);
            // skey is put into the request so the handler can delete the row by the skey found in
            // the reply body.
            req._keys.set("skey", skey);

            req._cfg = null;
            req._trcd = "303990";
            req._slot = 0;
            req._ret = 999;
            req._ip = Server.getIp();
            req._domain = Server.getDomain();
            req._domain2 = Server.getDomain2();
            req._domain3 = Server.getDomain3();
            req._port = Server.getPortCmd();
            req._timeout = Server.getTimeout();
            req._expire = System.currentTimeMillis() + req._timeout;
            req._mode = 0;
            req._h = hCall;
            req._req = CmdBuilder.getTcp("303990", req._keys);//请求格式化处理

            // If the request can't be formatted nothing is queued and the row stays for a later
            // send.
            if(req._req.isEmpty()) {
                break;
            }

            ConnTcp.putRequest(req); //进入请求队列
            _req = req;
        }
        cursor.close();
        // Releases the hold that send() took; execute() and hCall come here without one.
        if(_lock.isHeldByCurrentThread()) {
            _lock.unlock();
        }
    }

    /**
     * Runs on the main thread. A row is deleted only when the reply parses, has ret_code 000000 or
     * status S, and its body carries the skey.
     */
    public Handler hCall = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            if(recv == null) {
                recv = new TreeNode();
            } else{
                recv.clear();
            }

            boolean isDelete = false;

            try {
                if (msg.arg1 == 0) { //交易成功
                    //传递数据
                    CmdRequest in = (CmdRequest) msg.obj;
                    _req = in;
                    _req._trecv = recv;

                    if (in._rsp.length() > 0) {
                        if (TreeJson.parse(recv, in._rsp)) {
                            if (recv.get("sys_head.ret_code").equals("000000")
                                    ||
                                    recv.get("sys_head.status").equals("S")
                                ) {
                                TreeNode body = recv.node("body");
                                if(body.get("skey").isEmpty() == false) {
                                    long ret = DbUtil.getInstance().delBleCtrl(body.get("skey"));
                                    if (ret > 0) {
                                        isDelete = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }catch (Exception e){
                // A parse or cast failure reports -1 to the slot in _slot.
                e.printStackTrace();
                CmdHelper.sendMessage(_slot, -1, null);
            }

            // The next row is sent only after a deletion, so a failed, rejected or unparsable
            // reply stops the chain until send() or execute() runs again.
            if(isDelete){
                interSend();
            }

        }
    };

}
