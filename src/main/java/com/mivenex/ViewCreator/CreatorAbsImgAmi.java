/*
 * Stacks two image views on one rectangle: an animated "loading" view and a static view.
 * updateField shows at most one of them. A visibility table keyed by a hidden field decides
 * whether either is shown, and a "run" table keyed by the primary field picks which one. When
 * hidden, the animated view also gets layout parameters that move it outside the parent's top-left
 * corner. Its animation is cleared on hide and restarted when it is shown again or the view
 * reappears. onResize rebuilds both sets of layout parameters and reapplies them.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorAbsImgAmi extends IViewCreator {
	LImageView _vami;
	LImageView _image;
	
	/**
	 * _fanShow places a view at the computed rectangle. _fanHide keeps the same size but shifts it
	 * left and up by its own width and height.
	 */
	protected RelativeLayout.LayoutParams _fanShow;
	protected RelativeLayout.LayoutParams _fanHide;
	
	String _simg;
	int _input;
	protected AnimationDrawable _animFan;
	Animation loadingAnimation;
	String _hidden_field;

	@Override
	public void onResize(){
		initSize();
		_fanShow = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		_fanShow.leftMargin = (int) il;
		_fanShow.topMargin = (int) it;
		_fanShow.width = (int) iw;
		_fanShow.height = (int) ih;
		_fanHide = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		_fanHide.leftMargin = (int) -iw;
		_fanHide.topMargin = (int) -ih;
		_fanHide.width = (int) iw;
		_fanHide.height = (int) ih;
		_image.setLayoutParams(_fanShow);
		// The animated view keeps the off-screen placement unless it is currently visible.
		_vami.setLayoutParams(_vami.getVisibility() == View.VISIBLE ? _fanShow : _fanHide);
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

	@Override
	public int create(int idx, MyRelativeLayout view, TreeNode node, Rect rect, float offset) {
		super.create(idx, view, node, rect, offset);
		_vami = new LImageView(view.getContext());
		_image = new LImageView(view.getContext());
		_prect = new Rect(rect);
		_node = node;
		_parent = view;
		
		initSize();
		
		_fanShow = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		_fanShow.leftMargin = (int) il;
		_fanShow.topMargin = (int) it;
		_fanShow.width = (int) iw;
		_fanShow.height = (int) ih;
		_fanHide = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		_fanHide.leftMargin = (int) -iw;
		_fanHide.topMargin = (int) -ih;
		_fanHide.width = (int) iw;
		_fanHide.height = (int) ih;
		
		_simg = node.get("image");
		// A single "image" value is used by both views; otherwise they use separate animation and
		// default images. Both views are hidden at the end of create regardless.
		if (_simg.isEmpty()) {
			_vami.setImage(node.get("image.animation"));
			_image.setImage(node.get("image.default"));
		} else {
			_vami.setImage(_simg);
			_image.setImage(_simg);
			_image.setVisibility(View.GONE);
		}
		
		_hidden_field = node.get("visibile.field");
		// The visibility key comes from "visibile.field", falling back to the primary field.
		if(_hidden_field.isEmpty()) _hidden_field = node.get("field");
		if(_node.get("clickable").equals("1")){
			_image.setClickable(true);
			_vami.setClickable(true);
			_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);
				}
			});
			_vami.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);
				}
			});
		}
		
		// The animation is started even though the view is then hidden; updateField and
		// viewDidAppear restart it when the view is shown.
		loadingAnimation = AnimationUtils.loadAnimation(ConfigActivity.topActivity(), R.anim.loading_animation);
		_vami.startAnimation(loadingAnimation);
		_vami.setVisibility(View.GONE);
		_image.setVisibility(View.GONE);
		view.addView(_vami, _fanShow);
		view.addView(_image, _fanShow);
		return 0;
	}

	@Override
	public boolean updateField(TreeNode data) {
		TreeNode vis = _node.node("visibile");
		String fld = _node.get("field");
		
		if(!_hidden_field.isEmpty()){
			String fld2 = DataHelper.getval(_node, data, _hidden_field);
			// An empty key value or an empty table entry both fall back to "default"; only "1" or
			// "true" (exact case) count as visible.
			String vstate = vis.get(fld2.isEmpty() ? "default" : fld2);
			if(vstate.isEmpty()) vstate = vis.get("default");
			if (vstate.equals("1") || vstate.equals("true")) {
				TreeNode t = _node.node("run");
				String vstate2 = data.get(fld);
				// Example: with run.1 = "1" and data value "1", the animated view shows and the
				// static one hides. With data "0", no run.0 entry and run.default "0", the static
				// view shows instead.
				String sstate = t.get(vstate2.isEmpty() ? "default" : vstate2);
				if(sstate.isEmpty()) sstate = t.get("default");
				if (sstate.equals("1") || sstate.equals("true")) {
					// Here _simg only marks the running state: the matched "1" or "true", or ""
					// once stopped.
					_simg = sstate;
					if(_vami.getVisibility() == View.GONE){
						_vami.setVisibility(View.VISIBLE);
						_vami.setLayoutParams(_fanShow);
						_vami.clearAnimation();
						_vami.startAnimation(loadingAnimation);
					}
					if (_image.getVisibility() == View.VISIBLE)
						_image.setVisibility(View.GONE);
				} else {
					if (_image.getVisibility() == View.GONE)
						_image.setVisibility(View.VISIBLE);
					if (_vami.getVisibility() == View.VISIBLE){
						_vami.setLayoutParams(_fanHide);
						_vami.setVisibility(View.GONE);
					}
					_simg = "";
				}
			}else{
				if (_image.getVisibility() == View.VISIBLE)
					_image.setVisibility(View.GONE);
				if (_vami.getVisibility() == View.VISIBLE){
					_vami.setLayoutParams(_fanHide);
					_vami.clearAnimation();
					_vami.setVisibility(View.GONE);
				}
				_simg = "";
			}
		} else {
			// Without a visibility field, the animated view is hidden only while the static view
			// is already visible.
			if (_image.getVisibility() == View.VISIBLE) {
				_vami.setVisibility(View.GONE);
				_vami.setLayoutParams(_fanHide);
				_vami.clearAnimation();
			}
		}
		
		return true;
	}
	
	@Override
	public void viewDidAppear(){
		// Restarts the loading animation from its start whenever the view reappears while the
		// animated image is showing.
		if(_vami.getVisibility() == View.VISIBLE){
			_vami.clearAnimation();
			_vami.startAnimation(loadingAnimation);
		}
	}

}
