/*
 * Shows one configurable image at the rectangle computed by initSize and swaps its picture,
 * visibility and frame animation as data arrives. create picks the first image from the node: the
 * about logo, a device-icon mode, a fixed path, a URL fetched on a worker thread, or a layer
 * drawable. It also wires click and long-click to CmdHelper.viewAction. updateField first decides
 * visibility from the "visibile" table, then picks the image to show. A new image may be played as
 * a timed frame sequence that ends on the final image. flashing toggles visibility through a
 * main-looper Handler and then restores the prior state.
 */
package com.mivenex.ViewCreator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CreatorAbsImg extends IViewCreator {
	LImageView _view;
	String _simg;
	int _input;
	String _sbg;
	/**
	 * Set by flashing when the view was visible at the start, so the runnable can restore
	 * visibility once the toggles end.
	 */
	boolean ost;
	/**
	 * Frames of the current image animation; _ppos is the index of the frame on screen and is
	 * advanced by the timer task.
	 */
	ArrayList<String> _imglst = new ArrayList<String>();
	Timer timer;
	int _ppos = 0;

	@Override
	public View getView() {
		return _view;
	}
	
	@Override
	public void onResize(){
		initSize();
		// Margins and size come from initSize; the explicit width and height replace the
		// MATCH_PARENT values passed to the constructor.
		RelativeLayout.LayoutParams jm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		jm.leftMargin = (int) il;
		jm.topMargin = (int) it;
		jm.width = (int) iw;
		jm.height = (int) ih;
		_view.setLayoutParams(jm);
	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public boolean setField(TreeNode data) {
		return true;
	}

	TreeNode _act;
	int _runseq = 0;
	int _idx;
	/**
	 * Frame interval in milliseconds, read from "delay"; flashing overwrites it with its tick, so
	 * later frame animations run at that rate.
	 */
	int _delay;

	@Override
	public int create(int idx, MyRelativeLayout view, TreeNode node, Rect rect, float offset) {
		super.create(idx, view, node, rect, offset);
		_view = new LImageView(view.getContext());
		_prect = new Rect(rect);
		_node = node;
		_parent = view;
		initSize();
		_idx = idx;
		_act = _node.node("actions");
		_delay = _node.getInt("delay");
		
		RelativeLayout.LayoutParams jm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		jm.leftMargin = (int) il;
		jm.topMargin = (int) it;
		jm.width = (int) iw;
		jm.height = (int) ih;
		
		_simg = node.get("visibile.default");
		// Any "visibile.default" other than "1" starts the view hidden; _simg only holds that
		// value briefly before being reassigned.
		if(!_simg.equals("1")){
			_view.setVisibility(View.GONE);
		}
		_sbg = node.get("image.flush");
		_simg = node.get("image.default");
		// With "imie" set to "1" every image choice below is skipped, and the view gets no picture
		// here.
		if(!_node.get("imie").equals("1")){
			if(_node.get("about").equals("1")){
				_simg = Distribute.distribute() + "/about.png";
				_view.setImage(_simg);
			}else if(!_node.get("style.dimage.mode").isEmpty()){
				if(_node.get("style.dimage.mode").equals("swap")){
					_simg = UtilsApp.gsSwap().get("dicon");
					// An empty or "0" icon code is treated as "9999", which maps to the
					// distribution logo, and "0000" maps to a transparent image. Any other code
					// becomes prefix + code + ".png", e.g. prefix "dev/" and code "12" give
					// "dev/12.png".
					if(_simg.isEmpty() || _simg.equals("0")) _simg = "9999";
					if(_simg.equals("0000")){
						_simg = "images/transparent.png";
					}else if(_simg.equals("9999")){
						_simg = Distribute.distribute() + "/logo.png";
					}else{
						_simg = _node.get("style.dimage.prefix") + _simg + ".png";
					}
				}else if(_node.get("style.dimage.mode").equals("module")){
					_simg = _node.get("style.dimage.prefix") + "def.png";
				}else if(_node.get("style.dimage.mode").equals("field")){
					_simg = _node.get("style.dimage.prefix") + "def.png";
				}else{
					// When there is no current device, the mapping below starts from the
					// image.default value already held in _simg.
					TreeNode dev = UtilsField.curdev();
					if(dev != null) _simg = dev.get("dicon");
					if(_simg.isEmpty() || _simg.equals("0")) _simg = "9999";
					if(_simg.equals("0000")){
						_simg = "images/transparent.png";
					}else if(_simg.equals("9999")){
						if(_node.get("image.default").isEmpty()){
							_simg = Distribute.distribute() + "/logo.png";
						}else{
							_simg = _node.get("image.default");
						}
					}else{
						_simg = _node.get("style.dimage.prefix") + _simg + ".png";
					}
				}
				_view.setImage(_simg);
			}else if(!_simg.isEmpty()){
				_view.setImage(_simg);
			}else if(node.has("image.url")){
				String imgurl = node.get("image.url");
				if(!imgurl.isEmpty()){
					if(imgurl.equals("instlogo")){
						imgurl = Distribute.getImageUrl() + "/logo/" + UtilsField.iid() + ".png";
					}else if(imgurl.charAt(0) == '/'){
						imgurl = Distribute.getImageUrl() + imgurl;
					}
					LoadImage thread = new LoadImage(imgurl);
					thread.start();
				}
			}else if(_node.has("style.layer")){
				_view.setBackground(DensityUtil.getLayer(_node.node("style.layer")));
			}else if(_node.has("field")){
				// A node with only a field gets no image here; updateField supplies it later.
				_fld = _node.get("field");
			}
		}
		
		if (_node.has("style.alpha")) {
			_view.setAlpha(_node.getFloat("style.alpha"));
		}
		// An "alpha" below 0.1 is ignored; when both alphas are given, this one wins because it is
		// applied last.
		if(_node.getFloat("alpha") >= 0.1){
			_view.setAlpha(_node.getFloat("alpha"));
		}
		// Long press is enabled by "longclick" or a "tkeep" above 2. The listener returns false,
		// so the long press is reported as not consumed.
		if(_node.get("longclick").equals("1") || _node.getInt("tkeep") > 2){
			_view.setLongClickable(true);
			_view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					CmdHelper.viewAction(_idx, _widget, _node, null, _trans);
					return false;
				}
			});
		}
		if(_node.get("click").equals("1") || _node.get("clickable").equals("1")){
			_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only plain clicks append "trans_subfix" to _trans; long clicks pass _trans
					// unchanged.
					String trans = _trans + _node.get("trans_subfix");
					CmdHelper.viewAction(_idx, _widget, _node, null, trans);
				}
			});
		}
		view.addView(_view, jm);
		// With "hasspace" the caller is told how much height this view takes up; otherwise it
		// takes none.
		if(node.get("hasspace").equals("1")) return (int)ih;
		return 0;
	}
	
	String _fld;

	@Override
	public boolean updateField(TreeNode data) {
		TreeNode vis = _node.node("visibile");
		int updated = 0;
		String fld = _node.get("field");
		String vstate = fld.equals("btol") ? "0" : "";

		// Null data returns false before any view state changes.
		if(data == null) return false;
		
		// Visibility is evaluated only when no dimage mode is set and a field is configured.
		// Without a field, updated stays 0 and the image is left alone. With a dimage mode the
		// view is always treated as visible and fld is cleared.
		if(_node.get("style.dimage.mode").isEmpty()){
			if(!fld.isEmpty()){
				if(vis.get("field").equals("sys_sync")){
					// Concatenates the raw values of field, field1, field2 … and stops at the
					// first key whose data value is empty.
					int j = 0;
					String key = _node.get("field");
					fld = "";
					do{
						fld += data.get(key);
						j++;
						key = _node.get("field"+j);
					}while(!data.get(key).isEmpty());
				} else {
					// Starts from the formatted value of the primary field, then appends raw
					// values of field1, field2 …. It stops at an empty data value or an unset key
					// name.
					fld = FormatterHelper.get(_node, data);
					int j = 1;
					String key = _node.get("field"+j);
					while(!data.get(key).isEmpty()){
						fld += data.get(key);
						j++;
						key = _node.get("field"+j);
						if(key.isEmpty()) break;
					}
				}
				if(vis.get("compare").equals("bool")){
					try{
						// Bool comparison: a positive integer gives "1", while zero, a negative
						// number or a non-number gives "0" (e.g. "5" → "1", "abc" → "0").
						int b = Integer.parseInt(fld);
						if (b > 0)
							fld = "1";
						else
							fld = "0";
					}catch(Exception ex){
						fld = "0";
					}
				}
				if (fld.isEmpty()) {
					// An empty value looks up the "empty" entry when one is configured, otherwise
					// "default".
					if(!vis.get("empty").isEmpty()){
						fld = "empty";
					}else{
						fld = "default";
					}
				}
				vstate = vis.get(fld);
				if(vstate.isEmpty()){
					vstate = vis.get("default");
				}
				// The state found in the visibility table, or its default, shows the view when it
				// is "1" or "true" in any case.
				if(vstate.equals("1") || vstate.equalsIgnoreCase("true")){
					if (_view.getVisibility() != View.VISIBLE){
						// With "changeami", a view that is becoming visible first shows the
						// transparent image and records it in _simg. The next image comparison
						// therefore always sees a change.
						if(_node.get("changeami").equals("1")){
							_view.setImage("images/transparent.png");
							_simg = "images/transparent.png";
						}
						_view.setVisibility(View.VISIBLE);
					}
					updated = 1;
				}else{
					if (_view.getVisibility() != View.GONE)
						_view.setVisibility(View.GONE);
					updated = 0;
				}
			}
		}else{
			fld = "";
			updated = 1;
		}
		
		if(updated == 1){
			String imgfld = _node.get("imgfield");
			if(imgfld.isEmpty()){
				TreeNode imgn = _node.node("image");
				String img = "";
				String svstate = "";

				int j = 0;
				String key = _node.get("field");
				do{
					if(j == 0){
						// svstate is built like the non-sync value above: the formatted primary
						// field followed by raw values of field1, field2 ….
						svstate = FormatterHelper.get(_node, data);
					}else{
						svstate += data.get(key);
					}
					j++;
					key = _node.get("field"+j);
				}while(!data.get(key).isEmpty());
				if(!_node.get("imie").equals("1")){
					if(!_node.get("style.dimage.mode").isEmpty()){
						if(_node.get("style.dimage.mode").equals("swap")){
							String svda = data.get("dicon");
							if(svda.isEmpty() || svda.equals("0")) svda = "9999";
							if(svda.equals("0000")){
								svda = "images/transparent.png";
							}else if(svda.equals("9999")){
								svda = Distribute.distribute() + "/logo.png";
							}else{
								svda = _node.get("style.dimage.prefix") + svda + ".png";
							}
							img = svda;
						}else if(_node.get("style.dimage.mode").equals("module")){
							String svda = data.get("term_info");
							// A term_info of length 0 or 1 falls back to the field's value, or
							// "def", under style.dimage.prefix. Longer values use
							// style.dimage.custom.
							if(svda.length() > 1){
								if(svda.length() == 64){
									// image number is the first decoded byte, read unsigned
									byte[] bs = Base64.decode(svda, Base64.DEFAULT);
									int code = bs[0];
									if(code < 0) code = 256 + code;
									svda = String.format("%04d", code);
								}else{
									// Other lengths take the first two characters as hex, e.g.
									// "1A…" → 26 → "0026". If they are not hex, the two raw
									// characters are used unchanged.
									String code = svda.substring(0, 2);
									try{
										code = String.format("%04d", Integer.parseInt(code, 16));
									}catch(Exception e){}
									svda = code;
								}
								svda = _node.get("style.dimage.custom") + svda + ".png";
							}else{
								svda = data.get(_node.get("field"));
								if(svda.isEmpty()) svda = "def";
								svda = _node.get("style.dimage.prefix") + svda + ".png";
							}
							img = svda;
						}else if(_node.get("style.dimage.mode").equals("field")){
							String svda = data.get(_node.get("field"));
							if(svda.isEmpty()) svda = "def";
							svda = _node.get("style.dimage.prefix") + svda + ".png";
							img = svda;
						}else{
							TreeNode dev = UtilsField.curdev();
							String svda = "";
							if(dev != null) svda = dev.get("dicon");
							if(svda.isEmpty() || svda.equals("0")) svda = "9999";
							if(svda.equals("0000")){
								svda = "images/transparent.png";
							}else if(svda.equals("9999")){
								if(_node.get("image.default").isEmpty()){
									svda = Distribute.distribute() + "/logo.png";
								}else{
									svda = _node.get("image.default");
								}
							}else{
								svda = _node.get("style.dimage.prefix") + svda + ".png";
							}
							img = svda;
						}
					}else if(_node.get("mode").equals("lohi")){
						float lv = _node.getFloat("level");
						float sv = data.getFloat(_node.get("field"));
						// A data value below "level" selects the "lo" image, otherwise "hi"; a
						// missing entry falls back to "default".
						img = imgn.get(sv < lv ? "lo" : "hi");
						if(img.isEmpty()) img = imgn.get("default");
					}else{
						// The state string keys the image table directly; an empty state or
						// unknown key uses "default".
						img = imgn.get(svstate.isEmpty() ? "default" : svstate);
						if(img.isEmpty()) img = imgn.get("default");
					}
					
					// An empty choice clears the background resource. An image equal to _simg is
					// skipped, so repeated updates do not reload it.
					if(img.isEmpty()){
						_view.setBackgroundResource(0);
					}else if(!img.equals(_simg)){
						_simg = img;
						// When "imgami.<state>" exists, frames imgami.<state>.1, .2 … are
						// collected up to the first missing one. They are then played ending on
						// img; with no frames found, img is set directly.
						if(_node.has("imgami." + fld)){
							int ii = 0;
							_imglst = new ArrayList<String>();
							do{
								ii++;
								String nkey = "imgami." + fld + "." + ii;
								String frame = _node.get(nkey);
								if(frame.isEmpty()) break;
								_imglst.add(frame);
							}while(true);
							if(_imglst.size() > 0){
								_ppos = 0;
								startTimer();
							}else{
								_view.setImage(img);
							}
						}else{
							_view.setImage(img);
						}
					}
				}
			}else{
				// "imgfield" bypasses visibility tables: the data value is used as the image path
				// whenever it differs from _simg.
				String img = data.get(imgfld);
				if(!img.equals(_simg)){
					_simg = img;
					_view.setImage(img);
				}
			}
		}
		
		return true;
	}

	/**
	 * Cancels any running animation, shows frame 0, and ticks every _delay ms after an initial
	 * _delay. With _delay of 0 or less no timer starts and frame 0 stays. E.g. 3 frames at 100 ms:
	 * frame 1 at 100, frame 2 at 200, and at 300 _ppos reaches 3, the timer stops and _simg is
	 * shown.
	 */
	public synchronized void startTimer() {
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		try{
			if (_imglst.size() > 0) _view.setImage(_imglst.get(0));
		}catch(Exception ex){
		}
		_ppos = 0;
		if(timer == null && _delay > 0){
			timer = new Timer();
			TimerTask tt = new TimerTask() {
				public void run() {
					_ppos++;
					if (_ppos >= _imglst.size()) {
						if(timer != null){		
							timer.cancel();
							timer = null;
						}
						if(_simg != null && !_simg.isEmpty()){
							// The TimerTask runs on the Timer's own thread, so every view update
							// is posted to the UI thread.
							ConfigActivity.topActivity().runOnUiThread(new Runnable(){ 
								public void run(){
									_view.setImage(_simg);
				                }});	
						}
						return;
					}
					if (_imglst.isEmpty()) return;
					ConfigActivity.topActivity().runOnUiThread(new Runnable(){ 
						public void run(){
							try{
								if (_ppos <= _imglst.size()) _view.setImage(_imglst.get(_ppos));
							}catch(Exception ex){
							}
		                }});
				}
			};
			timer.schedule(tt, _delay, _delay);
		}
	}
	
	int _loop;

	@Override
	public void flashing(int times, int ticket) {
		// A visible view is hidden, or, when "image.flush" is set, kept visible with that image as
		// background. E.g. times 3 and ticket 200 give six visibility toggles, 200 ms apart.
		if (_view.getVisibility() == View.VISIBLE) {
			if(_sbg.isEmpty()){
				_view.setVisibility(View.GONE);
			}else{
				_view.setBackground(ImageLoader.getDrawable(_view.getContext(), _sbg));
			}
			ost = true;
		} else {
			_view.setVisibility(View.VISIBLE);
			ost = false;
		}
		_loop = times * 2;
		_delay = ticket;
		hCall.postDelayed(runnable, ticket);
	}

	/**
	 * Bound to the main looper so the runnable touches the view on the UI thread, whichever thread
	 * called flashing.
	 */
	Handler hCall = new Handler(Looper.getMainLooper());
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			_loop--;
			_view.setVisibility(_view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			if (_loop > 0) {
				hCall.postDelayed(this, _delay);
			}else{
				// After the last toggle, a "visibile.default" of "0" forces the view hidden.
				// Otherwise the visibility recorded in ost when flashing began is restored.
				if(_node.node("visibile").get("default").equals("0")){
					_view.setVisibility(View.GONE);
				} else {
					if(ost){
						_view.setVisibility(View.VISIBLE);
					}else{
						_view.setVisibility(View.GONE);
					}
				}
			}
		}
	};

	/**
	 * Opens the URL stream, decodes a bitmap and posts it to the view on the UI thread. Any
	 * exception is printed and the view keeps its current image.
	 */
	public class LoadImage extends Thread {
		public static final int SUCCESS = 200;
		public static final int ERROR = 404;
		private String httpUrl;
		private String result = "";
		private Handler handler;
		private int mWhat;

		public LoadImage(String httpUrl) {
			this.httpUrl = httpUrl;
		}

		@Override
		public void run() {
			try {
				final URL myFileUrl = new URL(httpUrl);
				final InputStream in = myFileUrl.openStream();
			    final Bitmap bmp = BitmapFactory.decodeStream(in); 
				in.close();
				ConfigActivity.topActivity().runOnUiThread(new Runnable(){ 
					public void run(){
						_view.setImageBitmap(bmp);
                }});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
