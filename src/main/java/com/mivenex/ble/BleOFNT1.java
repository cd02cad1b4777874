/*
 * Implements one Bluetooth LE command protocol over BluetoothControl, using fixed 40-hex-character
 * frames. setConnect starts a validation handshake: sendValid sends a type 33 frame, and its reply
 * stores btrand and moves btmode to MODE_VALID. After that, sendCmd and interCmd turn each
 * CmdRequest into a frame through getCmd(trcd, keys). Received hex text goes through onRecvice,
 * getResponse and parseMsg into onMessage, which answers the single pending _req by frame type.
 * checkThread, run from the send paths and from outside, handles the periodic work: revalidation,
 * RSSI reads, the 5 second timeout and one resend of the last frame.
 */
package com.mivenex.ble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.widget.EditText;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

public class BleOFNT1 extends IBleCmd {

	/**
	 * Guards the handoff of _req between interCmd, which sets it and sends, and the reply branches
	 * of onMessage, which answer it and clear it.
	 */
	private Lock     	_cmdlock = new ReentrantLock();// 锁
	private Lock     	_seqlock = new ReentrantLock();// 锁
	private Timer	 	_timer;							// 定时器
	private long     	_stimer;	                    // 定时器启动时间
	/**
	 * The one request awaiting a reply; each reply branch, the timeout in runThread and the
	 * refused paths set it back to null.
	 */
	CmdRequest  _req;
	long     	_stime;      	// 执行命令的开始时间
	/**
	 * Deadline in epoch milliseconds, set by interCmd to 5000 ms after the send; runThread
	 * compares it with the current time.
	 */
	long     	_thtime;     	// 命令的超时时间
	String _uuid;
	String _paswd;
	String _oripaswd;
	String _setpaswd;
	public static boolean btencode = true;
	String buf;
	/**
	 * Thirty-two zeros appended to every payload before it is cut to 30 hex characters, so short
	 * payloads are zero-padded to a fixed 15 bytes.
	 */
	final String gsFill = "00000000000000000000000000000000";
	/**
	 * Expected length, in hex characters, of the frame at the head of buf; 0 means no frame header
	 * has been found yet.
	 */
	int mlen=0;
	/**
	 * Frame sequence shared by all instances; getCmd keeps it in 0..255, and after 255 it wraps to
	 * 0.
	 */
	static int gsSequence=0;//指令流水
	static int gsi=0;

	final static int MODE_UNKNOWN   =0;
	final static int MODE_GET_RAND  =1;
	final static int MODE_SET_RAND  =2;
	final static int MODE_VALID    =3;
    /**
     * Shared handshake state: UNKNOWN when disconnected, GET_RAND after connecting, SET_RAND after
     * the device rejects the key, VALID once a type 33 reply has arrived.
     */
    static int btmode = MODE_UNKNOWN;
    /**
     * Session key taken from the type 33 reply; frames with flag 12 are encrypted and decrypted
     * with it.
     */
    static String btrand = "";

	/**
	 * Set to 1 while the password dialog is open, so repeated sendValid calls open only one
	 * dialog; both dialog buttons reset it.
	 */
	int _clrlock=0;
    /**
     * Counts connects since the last type 33 reply; setConnect clears the stored password once it
     * passes 2.
     */
    int _recheck=0;
    /**
     * Last trcd for which the default-password alert was shown, so the alert appears once per
     * distinct command in a row.
     */
    String _lstrcd="";

	@Override
	public void sendCmd(CmdRequest req) {
		TreeNode dev = UtilsField.curdev();
		checkThread();
		// With the device's stored paswd at this fixed value, every new command except the
		// password-change trcd first shows an alert. The caller gets EC0130 at once, and the
		// command only runs from the alert's handler.
		if (dev!=null && dev.get("paswd").equals("3030303030303030303030303030") && !req._trcd.equals(_lstrcd)) {
			_lstrcd = req._trcd;
            if (!req._trcd.equals("303330")) {
                UtilsDialog.showAlert("lang.usr.alert.modify_force", new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        interCmd(req);
                    }
                });
                UtilsMsg.response(req._slot, 1, "EC0130");
                return;
            }
		}
        interCmd(req);
	}

	/**
	 * Sends only when the handshake is complete and the link is up; otherwise it answers through
	 * req._hb with EC0175 and drops the request.
	 */
	protected void interCmd(CmdRequest req) {
		String s;//发送指令参数1

        if (btmode == MODE_VALID && BluetoothControl.isConnected()) {    //连接成功
            _cmdlock.lock();
            _stime = System.currentTimeMillis();
            _thtime = _stime + 5 * 1000;        //设置指令超时时间为5秒
            _req = req;
            req._seq = "";
            // getCmd also stamps req._seq with the frame sequence, because _req is set and _seq
            // emptied just above; onMessage matches replies against that stamp.
            s = getCmd(req._trcd, req._keys);       //发送命令的指令
            // An empty result means getCmd could not build a frame, so the caller gets EC0179. The
            // password-change trcd is left out because its refused path in getCmd already starts
            // its own action.
            if (s.isEmpty()) {
                if (!req._trcd.equals("303330")) {   //不是点击更改密码
                    TreeNode rsp = new TreeNode();
                    UtilsField.setRetCode(rsp, "EC0179");
                    CmdHelper.sendMessage(req._slot, 0, rsp);  //协议发送类型是0
                }
                _req = null;
                _cmdlock.unlock();
                return;
            }
            // A "-" result means getCmd finished the request itself, so nothing is sent.
            if (!s.equals("-")) {
                BluetoothControl.sendCfg(s);
            }
            _cmdlock.unlock();
            return;
        }
        if (req._hb != null) {
            TreeNode rsp = new TreeNode();
            UtilsField.setRetCode(rsp, "EC0175");
            Message m = new Message();
            m.what = 0;
            m.obj = rsp.toJson();
            req._hb.sendMessage(m);
        }
        _req = null;
    }


	/**
	 * Builds _paswd for the validation frame from the configured mode. Mode 01 is "01" plus the
	 * device's stored paswd, and becomes empty if that is empty. Mode 02 is "02" plus the first 28
	 * characters of btkey. Mode 03 is "03" plus 14 characters of the BLE password and the client
	 * MAC. Any other mode leaves it empty.
	 */
	int getkey() {
		String _btk = UtilsField.btkey();
		TreeNode dev = UtilsField.curdev();
		_uuid = UtilsUUID.getClientBtMac();
		_paswd = "";
		String s = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
		if (s.equals("01") && !UtilsBt.getBlePaswd().isEmpty()) {
            if (dev != null) {
            	_paswd = "01" + dev.get("paswd");
                if (_paswd.equals("01")) {
                    _paswd = "";
                }
            }
		} else if (s.equals("02") && !_btk.isEmpty()) {
			_paswd = "02" + _btk.substring(0, 28);
		} else if (s.equals("03") && !UtilsBt.getBlePaswd().isEmpty()) {
			_paswd = "03" + UtilsBt.getBlePaswd().substring(0, 14) + UtilsUUID.getClientBtMac();
		}
		
		return 0;
	}
	
	@Override
	public synchronized void sendValid() {
		String s;

		// Only runs in GET_RAND or SET_RAND, so no validation frame goes out before a connect or
		// after success.
		if (btmode <MODE_VALID && btmode != MODE_UNKNOWN) {
            if (_paswd == null)
                getkey();
            if (_paswd != null && !_paswd.isEmpty()) {      //如果已经有连接密码
                s = getCmd("33", _paswd, btencode);
                BluetoothControl.sendCfg(s);
            } else if (_clrlock ==0 && !UtilsBt.getBTMac().isEmpty() && UtilsField.login() > 0) {   //没有连接密码
            	_clrlock=1;
                sendGetPaswd();
            }
        }
        checkThread();
	}

	/**
	 * Asks for the connection password on the top activity's UI thread. The dialog cannot be
	 * dismissed except through its buttons, so _clrlock is always reset by one of them.
	 */
	public void sendGetPaswd() {
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
		   @Override
		     public void run() {
				final EditText inputServer = new EditText(ConfigActivity.topActivity());
			    inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			    AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.topActivity());
			    builder.setTitle(Lang.get("lang.ble.info.connpaswd")+Lang.get("lang.ble.info.paswd_hint")).setIcon(android.R.drawable.ic_dialog_info).setView(inputServer)
			            .setNegativeButton(Lang.get("lang.common.keys.cancel"), new DialogInterface.OnClickListener() {
			    	         public void onClick(DialogInterface dialog, int which) {
								 // Cancel drops the link and forgets the stored MAC and password,
								 // so the next connect starts with no key.
								 BluetoothControl.disconnect();
								 UtilsBt.setBTMac("");
								 UtilsBt.setPaswd("");
								 _paswd="";
			    	        	 _clrlock=0;
			    	         }
			    	     });
			    builder.setPositiveButton(Lang.get("lang.common.keys.ok"), new DialogInterface.OnClickListener() {
			    	         public void onClick(DialogInterface dialog, int which) {
			    	        	 String s = inputServer.getText().toString();
								 TreeNode dev = UtilsField.curdev();
								// Entries shorter than 4 characters are rejected with an alert,
								// and the prompt can open again.
								if (s.length()<4) {
									UtilsDialog.showAlert("lang.ble.alert.auth_exp", null);
									_clrlock=0;
									return;
								}
								if (dev != null) {
									// The entered password is stored and saved on the device, then
									// getkey rebuilds _paswd from it and the validation frame is
									// sent right away.
									UtilsBt.setPaswd(s);
									dev.set("paswd", UtilsBt.getPaswd(s));
									dev.set("ori_paswd", s);
									UtilsField.saveDevs();
									getkey();
									String cmd = getCmd("33", _paswd, btencode);
									BluetoothControl.sendCfg(cmd);
								}
			    	        	 _clrlock=0;
			    	         }
			    	     });
			    builder.setCancelable(false);
			    builder.show();

		     }
		});	
	}

	@Override
	public void setConnect(boolean connect) {
        // On disconnect the handshake state goes back to UNKNOWN and the timer is cancelled.
        if (!connect) {
            btmode = MODE_UNKNOWN;
            clear();
            UtilsField.updateBtSt();
            return;
        }
        btmode = MODE_GET_RAND;
        checkThread();
        getkey();
        sendValid();
        // A type 33 reply resets this counter. Example: three connects with no reply give 1, 2, 3,
        // and on the third the stored password is cleared, so the next validation prompts for a
        // new one.
        _recheck++;
        if (_recheck>2) {	//验证密码2次后依然失败则按第一次验证处理
            UtilsBt.setPaswd("");
            _paswd="";
        }
        UtilsField.updateBtSt();
	}
	
	@Override
	public boolean onRecvice(String rc) {
		buf = buf + rc;
		while (buf.length()>=4) {
			if (mlen>0 && buf.substring(0, 2).equals("FF") && (buf.substring(2, 4).equals("00") || buf.substring(2, 4).equals("11") || buf.substring(2, 4).equals("12"))) {
				if (buf.length()<mlen)
					return false;
			} else 	{	//如果不是FF开头或flag错误滤除
				while(buf.length()>=4 && (!buf.substring(0, 2).equals("FF") || 
						(!buf.substring(2, 4).equals("00") && !buf.substring(2, 4).equals("11") && !buf.substring(2, 4).equals("12"))
						)) {
					buf=buf.substring(2);
				}
				// Fewer than 4 characters left after resyncing can't show a header yet, so mlen
				// stays 0 and the loop ends.
				if (buf.length()>=4) { //不超过4位的放到下一次处理
					mlen=40;
				}
			}
			if (mlen>0) {
				if (buf.length()<mlen)
					break;
				onMessage();
			}
		}
		return false;
	}
	
	/**
	 * Decodes a type 69 status push into a copy of the device's lloc node and hands it to
	 * SendTcpStatus. Any exception, including short messages or a mileage above 7FFFFFFF that
	 * parseInt rejects, is caught, and then nothing is sent.
	 */
	public void parserStatus(BtMsg ble) {
		String s;
		TreeNode dev = UtilsField.curdev();
        TreeNode lloc = new TreeNode();

        if (dev != null && ble.msg.length() >= 10) {
            lloc.copy(dev.node("lloc"));

            try {
                s = lloc.get("vst");
                // A missing or all-zero stored status word is replaced by a default, so the last 6
                // characters copied below always exist.
                if (s.length() != 16 || s.equals("0000000000000000")) {
                    s = "0000001000000000";
                }
                // 状态字
                lloc.set("vst", ble.msg.substring(2, 8) + ble.msg.substring(10, 12) + ble.msg.substring(8, 10) + s.substring(10));

                String gsmol = lloc.get("gsmol");
                String gsmst = lloc.get("gsmst");
                String gpsol = lloc.get("gpsol");

                UtilsField.parseVstStatus(lloc);

                // These three fields are saved before parseVstStatus and written back after it, so
                // their earlier values are kept whatever that call does to them.
                lloc.set("gsmol", gsmol);
                lloc.set("gpsol", gpsol);
                lloc.set("gsmst", gsmst);

                // Each one-byte reading is hex decoded, and FF means "no value" and leaves the old
                // field. Example: "0C" stores volt "12".
                if (!ble.msg.substring(12, 14).equals("FF")) {
                    lloc.set("volt", "" + Integer.parseInt(ble.msg.substring(12, 14), 16));
                }

                if (!ble.msg.substring(14, 16).equals("FF")) {
                    lloc.set("speed", "" + Integer.parseInt(ble.msg.substring(14, 16), 16));
                }

                if (!ble.msg.substring(16, 18).equals("FF")) {
                    lloc.set("fuel", "" + Integer.parseInt(ble.msg.substring(16, 18), 16));
                }

                if (!ble.msg.substring(18, 26).equals("FFFFFFFF")) {
                    lloc.set("mileage", "" + Integer.parseInt(ble.msg.substring(18, 26), 16));
                }
                lloc.set("tid", UtilsField.tid());

                UtilsField.parseVstStatus(lloc);

                SendTcpStatus.onStatusBt(lloc);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}

	
	/**
	 * Takes one frame from buf and acts on it by type. Types 69 and 33 belong to the link itself;
	 * the other types answer the pending _req with 000000 or EC0180 and clear it. req is read once
	 * at the start, so a request replaced during handling is not answered by mistake.
	 */
	public void onMessage() {
		BtMsg msg = new BtMsg();
		TreeNode rsp = new TreeNode();
		CmdRequest req = _req;
		if (!getResponse(msg))
			return;
		if (msg.trcd == null || msg.type==null)
			return;
		if (msg.type.equals("69")) {	//推位置信息
			parserStatus(msg);
		} else if (msg.type.equals("33")) {
			// trsq (2 characters) plus msg (30 characters of a 40-character frame) gives the
			// 32-character key that runThread expects.
			btrand = msg.trsq+msg.msg;
			btmode = MODE_VALID;
			UtilsField.updateBtSt();
            _recheck=0;
		} else if (msg.type.equals("30")) {
			// Type 30 confirms a password change, so the values prepared by getCmd for the
			// password-change trcd are saved only now.
			UtilsBt.setPaswd(_setpaswd);
			UtilsDialog.hideWaiting();
			_cmdlock.lock();
			if (req != null) {
				if (req._hbs != null) {
					req._hbs.sendEmptyMessage(0);
				}

				req._bleparm = "suc";
				rsp.clear();
				UtilsField.setRetCode(rsp, "000000");
				CmdHelper.sendMessage(req._slot, 0, rsp);
				_req = null;
			}
            TreeNode dev = UtilsField.curdev();
            if (dev != null) {
                dev.set("ori_paswd", _oripaswd);
                dev.set("paswd", _setpaswd);
                UtilsField.saveDevs();
            }
			_cmdlock.unlock();
		} else if (msg.type.equals("39")) {	//设置信标
			BLESend._tmunlock = System.currentTimeMillis();
			if (req!=null) {
				if (req._hbs != null) {
					req._hbs.sendEmptyMessage(0);
				}
			
				req._bleparm = "suc";
				rsp.clear();
				UtilsField.setRetCode(rsp, "000000");
				CmdHelper.sendMessage(req._slot, 0, rsp);
				_req = null;
			}		
		} else if (msg.type.equals("38")) {	//设备设置命令
			UtilsDialog.hideWaiting();
			_cmdlock.lock();
			if (req != null) {
				if (req._hbs != null) {
					req._hbs.sendEmptyMessage(0);
				}

				req._bleparm = "suc";
				rsp.clear();
				UtilsField.setRetCode(rsp, "000000");
				CmdHelper.sendMessage(req._slot, 0, rsp);
				_req = null;
			}			
			_cmdlock.unlock();
		} else if (msg.type.equals("16")) {
			_cmdlock.lock();

			if (req != null) {
				if (msg.msg.substring(0, 2).equals("00")) {
                    rsp.clear();
                    TreeNode auth = UtilsField.auths();
                    String tid = UtilsField.tid();
                    if (!tid.isEmpty()) {
                        // For type 16 success, _bleparm holds the idx that getCmd stored, and that
                        // entry is removed from this terminal's auths.
                        auth.node(tid).erase(req._bleparm);
                    }
					UtilsField.setRetCode(rsp, "000000");
					CmdHelper.sendMessage(req._slot, 0, rsp);
				} else {
                    UtilsField.setRetCode(rsp, "EC0180");
                    CmdHelper.sendMessage(req._slot, 0, rsp);
                }
				ConfigController cur = MainActivity.topActivity().topController();
				if(cur != null){
					cur.updateField(rsp.node("body"));
				}

				_req = null;		
				UtilsDialog.hideWaiting();
			}			
			_cmdlock.unlock();
		} else if (msg.type.equals("35")) {
			_cmdlock.lock();

			if (req != null) {
				if (msg.msg.substring(0, 2).equals("00")) {
					if (req._hbs != null) {
						req._hbs.sendEmptyMessage(0);
					}
					req._bleparm = "suc";
					rsp.clear();
					TreeNode dev = UtilsField.curdev();
					// For type 35, bit i of the second byte sets the status of NFC entry i.
					// Example: byte 05 sets entries 0 and 2 to "1" and the rest to "0".
					char[] bb = Hex.hex2char(msg.msg);
					if (dev != null) {
						TreeNode nfcs = dev.node("nfcs");
						if (nfcs.size()>0) {
							for (int i=0;i<nfcs.size();i++) {
								nfcs.set(i+".status", ((1<<i)&bb[1])>0?"1":"0");
							}
						}
					}
					UtilsField.setRetCode(rsp, "000000");
					CmdHelper.sendMessage(req._slot, 0, rsp);
				} else {
                    UtilsField.setRetCode(rsp, "EC0180");
                    CmdHelper.sendMessage(req._slot, 0, rsp);
				}
				_req = null;
				ConfigController cur = MainActivity.topActivity().topController();
				if(cur != null){
					cur.updateField(rsp.node("body"));
				}

				UtilsDialog.hideWaiting();
			}			
			_cmdlock.unlock();
		} else if (msg.type.equals("37")) {	//模块设置蓝牙名
			UtilsDialog.hideWaiting();
			_cmdlock.lock();

			if (req != null) {
				// The new Bluetooth name is saved only after the module confirms it; _bt_mod_name
				// was kept by getCmd for this.
				if (req._trcd.equals("303335")) {
					UtilsBt.setBTName(_bt_mod_name);
					TreeNode dev = UtilsField.devices().node(UtilsBt.getBTMac());
					dev.set("dev_name", _bt_mod_name);
					dev.set("tid", _bt_mod_name);
					UtilsField.saveDevs(null);
				}
				if (req._hbs != null) {
					req._hbs.sendEmptyMessage(0);
				}
				req._bleparm = "suc";
				rsp.clear();
				UtilsField.setRetCode(rsp, "000000");
				CmdHelper.sendMessage(req._slot, 0, rsp);
				_req = null;
			}
			_cmdlock.unlock();
		} else {
			//应答
			_cmdlock.lock();
			if (req != null) {
				_seqlock.lock();
				// Any other type is treated as a command reply: it is accepted if its trsq matches
				// the stamped _seq, or if it is a type 12 start/stop reply.
				if (req._seq==null && msg.trcd.equals("12")) {
					// start or stop
					if (req._hbs != null) {
						req._hbs.sendEmptyMessage(0);
					}

					req._bleparm = "suc";
					rsp.clear();
					UtilsField.setRetCode(rsp, "000000");
					CmdHelper.sendMessage(req._slot, 0, rsp);
                    MediaUtil.onCommand(req._trcd);
					_req = null;
					UtilsDialog.hideWaiting();
				} else if (req._seq.equals(msg.trsq)) {
					if (req._hbs != null) {
						req._hbs.sendEmptyMessage(0);
					}

					req._bleparm = "suc";
					rsp.clear();
					UtilsField.setRetCode(rsp, "000000");
					CmdHelper.sendMessage(req._slot, 0, rsp);
                    MediaUtil.onCommand(req._trcd);
					_req = null;
					UtilsDialog.hideWaiting();
				} else if (msg.trcd.equals("12")) {
					// start or stop
					if (req._hbs != null) {
						req._hbs.sendEmptyMessage(0);
					}

					req._bleparm = "suc";
					rsp.clear();
					UtilsField.setRetCode(rsp, "000000");
					CmdHelper.sendMessage(req._slot, 0, rsp);
                    MediaUtil.onCommand(req._trcd);
					_req = null;
					UtilsDialog.hideWaiting();
				}
				_seqlock.unlock();
			}	
			_cmdlock.unlock();
		}
	}

	@Override
	public boolean getResponse(BtMsg msg) {
		if (buf.length()>=mlen) {
			String pack = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen=0;
			return parseMsg(pack,msg);
		}
		return false;
	}
	
	public boolean parseMsg(String pack, BtMsg msg) {	
		if (pack.length()<6)
			return false;
		// Two fixed all-01 and all-02 frames mean the device rejected the key while not yet valid.
		// The stored password is cleared and btmode goes to SET_RAND, which makes the next
		// sendValid prompt.
		if (pack.equals("FF01010101010101010101010101010101010101")) {
			if (btmode != MODE_VALID) {
                UtilsBt.setPaswd("");
                _paswd = "";
				btmode = MODE_SET_RAND;
				return false;
			}
		} else if (pack.equals("FF02020202020202020202020202020202020202")) {
			if (btmode != MODE_VALID) {
                UtilsBt.setPaswd("");
                _paswd = "";
                btmode = MODE_SET_RAND;
                return false;
			}
		}
		if (chkRsp(pack)) {
			try {
				msg.pack = pack;

				if (btencode) {
					String cmd = pack.substring(2, 4);
					String smsg;
					// Flag 11 frames are decrypted with the mask key and flag 12 frames with
					// btrand. Only the part between the 6-character header and the 2-character
					// checksum is decrypted, and it must be a whole number of 32-character AES
					// blocks.
					if (cmd.equals("11")) {   //广播指令
						smsg = pack.substring(6, pack.length() - 2);
						if (smsg.length() % 32 != 0) {
                           	return false;
                        }
                        String rnd = BluetoothControl.getMask();
                        SpUtil.getInstance().setBtKey(rnd);

						smsg = AESEbcHelper.decrypt(smsg);

						pack = pack.substring(0, 6) + smsg + pack.substring(pack.length()-2);
					} else if (cmd.equals("12")) {
						smsg = pack.substring(6, pack.length() - 2);

						if (smsg.length() % 32 != 0) {
							return false;
						}
						SpUtil.getInstance().setBtKey(btrand);

						smsg = AESEbcHelper.decrypt(smsg);
						pack = pack.substring(0, 6) + smsg + pack.substring(pack.length()-2);
					}
					LogManager.i("dbgEXTRA_DATA decode", pack.substring(0, 6));
				}
				// Field layout: characters 4..6 are the type, 6..8 the sequence, and the rest up
				// to the final checksum byte is the message. Index errors are caught and true is
				// still returned, so onMessage relies on its null checks.
				msg.type = pack.substring(4, 6);
				msg.trsq = pack.substring(6, 8);
				msg.msg = pack.substring(8, pack.length() - 2);
				msg.trcd = msg.type;
			} catch ( StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch ( NumberFormatException e) {
				e.printStackTrace();				
			}
			return true;
		}
		return false;
	}
	
	@Override
	public synchronized void clear() {
		{
			if (_timer != null) {
				_timer.cancel();
				_timer = null;
			}
		}
	}
	
	@Override
	public void checkThread() {
		runThread();
	}	
	
	/**
	 * Each call increments _validseq. Every 4th call resends validation while the handshake or the
	 * 32-character key is missing, and every 2nd call requests RSSI, both only while connected.
	 */
	private void runThread() {
		CmdRequest req = _req;
        _validseq++;
		_stimer = System.currentTimeMillis();
		if (BluetoothControl.isConnected()) {
            if ((btmode < MODE_VALID || btrand.length() != 32) && _validseq % 4 == 0) {
                sendValid();
            }
            if (_validseq % 2 ==0)  {
            	BluetoothControl.onReadRemoteRssi();
			}
        }
        if (req != null) {
            try {
                // After the 5 second deadline the pending request gets EC0177. Before it, and once
                // 500 ms have passed since getCmd, the last frame is resent a single time, because
                // _lscmd is then emptied.
                if (_stimer > _thtime) {
                    UtilsDialog.hideWaiting();

                    UtilsMsg.response(req._slot, req._mode, "EC0177");
					_req = null;
				} else if (_stimer - _lst > 500) {
					if (!_lscmd.isEmpty()) {
						BluetoothControl.sendCfg(_lscmd);
						_lscmd = "";
					}
				}
			} catch (Exception e) {
				UtilsDialog.hideWaiting();
				e.printStackTrace();
			}
		}
	}

	@Override
	public void initFrimUpdate(OnBleMsg ob,int slot) {

	}
	@Override
	public void sendFirm(String firm) {

	}
	@Override
	public void sendFirmCheck(String firm) {

	}
	@Override
	public void sendFirmInfo(String firm) {

	}
	@Override
	public void sendFirmUpdate(String firm) {

	}
	public boolean chkRsp(String s) {
        return true;
    }
    /**
     * Name requested by the rename trcd, kept until its type 37 reply confirms it.
     */
    static String _bt_mod_name ="";
    private int _validseq=0;

	/**
	 * Builds one frame. The payload is zero-padded and cut to 30 hex characters, and the frame is
	 * FF, a flag, the type, the sequence and the payload, followed by a checksum. The flag is 00
	 * when plain, 11 when encrypted with the mask key before validation, and 12 with btrand after.
	 * Example: type 12, payload "08", sequence 01 gives FF00 12 01 08 plus 28 zeros, 38
	 * characters, then the sum byte, 40 characters in all.
	 */
	public String getCmd(String type,String msg,boolean fFill) {
		gsSequence++;
		if (gsSequence>0xFF) gsSequence = 0;
		UtilsField.btkey(null);
		msg = msg+gsFill;
		msg = msg.substring(0, 30);
		// Only the first frame built for a request stamps its sequence into _seq.
		if (_req != null && _req._seq.isEmpty()) {
            _req._seq = String.format("%02X", gsSequence);
        }
		String pack;
		if (fFill) {
			if (btmode<MODE_VALID) {
				pack = String.format("FF11%s%02X%s", type,gsSequence,msg);
			} else {
				pack = String.format("FF12%s%02X%s", type,gsSequence,msg);
			}
		} else {
			pack = String.format("FF00%s%02X%s", type, gsSequence, msg);
		}

		LogManager.i("dbg send ",type);
		char[] bb = Hex.hex2char(pack);
		// The checksum is the byte sum mod 256 of the unencrypted frame, even when the frame is
		// sent encrypted. For the example above: FF+00+12+01+08 = 282, and 282 mod 256 = 26,
		// written as "1A".
		int sum = 0;
		for (char b : bb) {
			sum+=b;
		}
		sum %= 256;
		if (fFill) {
			String data = String.format("%02X%s", gsSequence, msg);
			String key;
			if (btmode<MODE_VALID) {
				key = BluetoothControl.getMask();
			} else {
				key = btrand;
			}
			// The key is stored with SpUtil just before AESEbcHelper.encrypt, whose call takes
			// only the data, so this order must stay.
			SpUtil.getInstance().setBtKey(key);

			data = AESEbcHelper.encrypt(data);
			if (btmode<MODE_VALID) {
				pack = String.format("FF11%s%s", type,data);
			} else {
				pack = String.format("FF12%s%s", type,data);
			}

		} else {
			pack = String.format("FF00%s%02X%s", type, gsSequence, msg);
		}
		pack = String.format("%s%02X", pack, sum);
		return pack;
	}
	
	public String cmdTimer() {
		return getCmd("34", "", btencode);
	}
	public String cmdValid() {
		return getCmd("33", _paswd, btencode);
	}
	public String cmdBeacon(String msg) {
		return getCmd("39", msg, btencode);
	}
	/**
	 * The start command appends the device's stopdelay as two hex digits. Example: 60 gives "3C".
	 * A missing device or a stopdelay of 0 uses "1E".
	 */
	public String cmdStart(String param) {
		String cmd = "";
		TreeNode dev = UtilsField.curdev();

		String stopdelay = "1E";
		if (dev != null) {
			stopdelay = String.format("%02X",dev.getInt("stopdelay"));
		}
		if (!stopdelay.equals("00"))
			cmd += stopdelay;
		else
			cmd += "1E";
		return getCmd("12", param + cmd, btencode);
	}
	@Override
	public boolean isValid() {
		return btmode ==MODE_VALID;
	}
	/**
	 * Any mode other than UNKNOWN counts as connected, even before validation succeeds.
	 */
	public boolean isConnect() {
		if (btmode==MODE_UNKNOWN)
			return false;
		return true;
	}
	@Override
	public String getValid() {
		return cmdValid();
	}
	/**
	 * Maps each supported trcd to a frame and records it in _lscmd and _lst for runThread's single
	 * resend. Unknown codes return "", which interCmd reports as EC0179.
	 */
	@Override
	public String getCmd(String trcd, TreeNode keys) {
		_lst = System.currentTimeMillis();
        if (trcd.equals("303130")) {
            _lscmd = getCmd("12", "08", btencode);
            return _lscmd;
        }
        if (trcd.equals("303101")) {
            _lscmd = getCmd("12", "04", btencode);
            return _lscmd;
        }
        if (trcd.equals("303110")) {
            _lscmd = getCmd("12", "01", btencode);
            return _lscmd;
        }
        if (trcd.equals("303120")) {
            _lscmd = getCmd("12", "40", btencode);
            return _lscmd;
        }
        if (trcd.equals("303115")) {
            _lscmd = getCmd("12", "02", btencode);
            return _lscmd;
        }
        if (trcd.equals("303330")) {
			String s2 = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
            String paswd_ori = UtilsBt.getBlePaswd();
            String paswd = UtilsBt.getPaswd(keys.get("paswd"));
            // The old password is accepted if it equals the stored one, or if stored and entered
            // values are one specific fixed pair. Otherwise the old-password action runs and "" is
            // returned.
            if ((paswd_ori.equals("3030303030303030303030303030") && paswd.equals("C984AED014AEC7623A54F0591DA0")) || paswd_ori.equals(paswd)) {
                _setpaswd = UtilsBt.getPaswd(keys.get("new_pwd"));
                if (_setpaswd.equals("C984AED014AEC7623A54F0591DA0"))
                    _setpaswd="3030303030303030303030303030";
                _oripaswd = keys.get("new_pwd_ori");
                _lscmd = getCmd("30", s2 + _setpaswd, btencode);
                return _lscmd;
            } else {
                UtilsDialog.hideWaiting();
                CmdHelper.callAction("actions.device.303323_opwd", -1, "");
                return "";
            }
        }
        if (trcd.equals("303331")) {
            // Payload is "01", the idx as two decimal digits, the first 3 bytes of pname in hex
            // padded with zeros, and 14 characters of paswd. The result is not kept in _lscmd, so
            // it is never resent.
            String s = "01" + String.format("%02d", keys.getInt("idx"));
            s += Hex.bytesToHexString((keys.get("pname") + "000000").getBytes()).substring(0, 6);
            s += keys.get("paswd").substring(0, 14);
            s = getCmd("38", s, btencode);
            return s;
        }
        if (trcd.equals("303332")) {
            String s = "02" + String.format("%02d", keys.getInt("idx"));
            _lscmd = getCmd("38", s, btencode);
            return _lscmd;
        }
        if (trcd.equals("303333")) {
            String s = "03" + "00";
            _lscmd = getCmd("38", s, btencode);
            return _lscmd;
        }
        if (trcd.equals("303334")) {
            String s = Password.encode(keys.get("paswd")).substring(0, 13);
            s = "04" + "00" + s;
            _lscmd = getCmd("38", s, btencode);
            return _lscmd;
        }
        if (trcd.equals("303335")) {
            // The name is capped at 13 characters, so "01" plus 26 hex characters still fits the
            // 30-character payload.
            String msg = keys.get("name");
            if (msg.length() > 13)
                msg = msg.substring(0, 13);
            _bt_mod_name = msg;
            _lscmd = getCmd("37", "01" + Hex.bytesToHexString(msg.getBytes()), btencode);
            return _lscmd;
        }
        if (trcd.equals("303458")) {
            String s = "";
            String tid = UtilsField.tid();
            // When not bonded, the frame is sent and createBond runs 700 ms later on the main
            // thread. When already bonded, "-" tells interCmd that nothing needs sending.
            if (!UtilsApp.gsBtCtrl().isBound(tid)) {
                s = getCmd("38", "01", btencode);
                (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            UtilsApp.gsBtCtrl().createBond();
                        } catch (RuntimeException re) {
                        }
                    }
                }, 700);
            } else {
                UtilsDialog.showAlert("lang.ble.alert.hasbound", null);
                _req = null;
                UtilsDialog.hideWaiting();
                _lscmd = "";
                return "-";
            }
            return s;
        }
        if (trcd.equals("303459")) {
            String vv = "03";
            _lscmd = getCmd("38", vv, btencode);
            return _lscmd;
        }
        if (trcd.equals("303462")) {
            if (keys.get("operator").equals("1")) {
                // Beacon settings are always encrypted, whatever btencode says.
                _lscmd = getCmd("39", String.format("%02X%02X", keys.getInt("btpke") == 1 ? 1 : 2, keys.getInt("btpkerate")), true);
            } else {
                _lscmd = getCmd("39", "0101", true);
            }
            return _lscmd;
        }
        if (trcd.equals("303811")) {
            // These codes keep a tag in _bleparm, which onMessage reads back when the reply
            // arrives.
            _req._bleparm = keys.get("idx");
            return getCmd("16", "02" + keys.get("idx"), btencode);
        } else if (trcd.equals("303169")) {
            _req._bleparm = "303169";
            return getCmd("35", "", btencode);
        } else if (trcd.equals("303167")) {
            _req._bleparm = "303167";
            return getCmd("15", "0001" + String.format("%02X", keys.getInt("idx")), btencode);
        } else if (trcd.equals("303168")) {
            _req._bleparm = "303168";
            return getCmd("15", "0002" + String.format("%02X", keys.getInt("idx")), btencode);
        }

        return "";
	}
	@Override
	public int bleLock() {
		return 0;
	}
	@Override
	public int bleShake() {
		return 0;
	}
	@Override
	public int bleUnLock() {
		return 0;
	}

}
