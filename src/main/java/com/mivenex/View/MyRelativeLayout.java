package com.mivenex.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The panel config views are placed in: _iw/_ih its size in pixels, _vw/_vh its size in the
 * config's units; its title (a pager page's) and the transaction node its views bind to.
 */
public class MyRelativeLayout extends RelativeLayout {
	/**
	 * Zero means unset; ViewHelper.createView fills them, and _iw/_vw is the scale that
	 * IViewCreator.initSize uses.
	 */
	public int _iw, _ih;
	public float _vw, _vh;
	String _title = "";
	/**
	 * "" until setTrans; each creator copies it in create.
	 */
	String _trans = "";

	public MyRelativeLayout(Context context) {
		super(context);
	}

	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTitle(String title) {
		_title = title;
	}

	public String title() {
		return _title;
	}

	public void setTrans(String trans) {
		_trans = trans;
	}

	public String trans() {
		return _trans;
	}
}
