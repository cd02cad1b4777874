/*
 * Builds a read-only label showing "V" plus the app version and places it on a panel using a rect
 * and a configuration node. create sets the default size, orange colour and gravity, and resetRect
 * positions the label from the node's "align" settings. The label is then added to the panel, and
 * any "style.text" options override the defaults. The value create returns is either the node's
 * "return" integer or the label's layout height.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorVersion extends IViewCreator {
	TextView	_button;
	TreeNode	_node;
	int			_idx;
	int			_input;

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public int create(int sidx, MyRelativeLayout panel, TreeNode nb, Rect rr, float bRatio) {
		_node = nb;
		_idx = sidx;

		_button = new TextView(panel.getContext());
		_button.setText("V" + Distribute.getAppVersion());
		// The text size is 40% of the rect height after px2dip conversion; for example, if px2dip
		// returns 50, the size is 20.
		_button.setTextSize((float) (DensityUtil.px2dip(panel.getContext(), rr.height()) * 0.4));
		_button.setTextColor(DensityUtil.getRgb("ffa500"));
		_button.setGravity(UtilsField.getTextAlignment(_node.node("style.button")));

		// This fills the panel from rr's top-left corner, and it only survives if align.mode is a
		// value resetRect does not match.
		RelativeLayout.LayoutParams laParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		laParams.topMargin = rr.top;
		laParams.leftMargin += rr.left;
		// Positioning has to finish before addView, because addView takes these params.
		resetRect(nb, panel, rr, laParams);
		panel.addView(_button, laParams);
		_button.setClickable(false);

		if (_node.has("style.text")) {
			float fs = _node.getFloat("style.text.scale");
			// A scale of 0.01 or less counts as unset and keeps the 0.4 default.
			if (fs > 0.01) {
				_button.setTextSize(DensityUtil.px2dip(panel.getContext(), rr.height()) * fs);
			}

			String s = _node.get("style.text.color");
			if (!s.isEmpty()) {
				_button.setTextColor(DensityUtil.getRgb(s));
			}

			String sBack = _node.get("style.text.background");
			// "transparent" maps to a bundled drawable, and any other non-empty value is loaded as
			// an image key.
			if (sBack.equalsIgnoreCase("transparent")) {
				_button.setBackgroundResource(R.drawable.transparent);
			} else if (!sBack.isEmpty()) {
				_button.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), sBack));
			}

			String skey = _node.get("style.text.font");
			if (!skey.isEmpty()) {
				Typeface font = FontUtil.getFont(panel.getContext(), skey);
				if (font != null) {
					_button.setTypeface(font);
				}
			}
		}

		if (_node.has("return")) {
			return _node.getInt("return");
		}
		// In every matched align mode this is rr.height(); for an unmatched mode it stays
		// MATCH_PARENT.
		return laParams.height;
	}

	/**
	 * 调整坐标类型, 和位置及宽度.
	 */
	private void resetRect(TreeNode na, MyRelativeLayout panel, Rect rr, RelativeLayout.LayoutParams laParams) {
		int hBottom = panel._ih;
		int wRight = panel._iw;

		float left = na.getFloat("offset");
		TreeNode align = na.node("align");
		String mode = align.get("mode");
		// An offset of 0.001 or less defaults to 15% of the width and is only used when mode is
		// empty; for a width of 200, the label is inset 30 on each side and is 140 wide.
		if (left < 0.001) {
			left = rr.width() * 0.15f;
		}
		if (mode.isEmpty()) {
			laParams.leftMargin = (int)(rr.left + left);
			laParams.topMargin = (rr.top);
			laParams.width = (int)(rr.width() - left * 2);
			laParams.height = rr.height();
		} else if (mode.equals("left")) {
			float scale = align.getFloat("scale");

			laParams.leftMargin = DensityUtil.dip2px(panel.getContext(), align.getFloat("marginLeft"));
			laParams.rightMargin = DensityUtil.dip2px(panel.getContext(), align.getInt("marginRight"));
			laParams.topMargin = (rr.top);
			laParams.width = (int)(rr.width() * scale);
			laParams.height = rr.height();
		} else if (mode.equals("right")) {
			float scale = align.getFloat("scale");

			// The left margin is set so the scaled box ends marginRight dip before wRight; for
			// example, with wRight 1000, a 20px margin, width 200 and scale 0.5, it is 880.
			laParams.leftMargin = (int)(wRight - DensityUtil.dip2px(panel.getContext(), align.getFloat("marginRight")) - rr.width() * scale);
			laParams.rightMargin = DensityUtil.dip2px(panel.getContext(), align.getInt("marginRight"));
			laParams.topMargin = (rr.top);
			laParams.width = (int)(rr.width() * scale);
			laParams.height = rr.height();
		} else if (mode.equals("leftBottom")) {
			float scale = align.getFloat("scale");
			// This top puts the box's bottom edge marginBottom dip above hBottom.
			int marginTop = hBottom - DensityUtil.dip2px(panel.getContext(), align.getFloat("marginBottom")) - rr.height();

			laParams.leftMargin = DensityUtil.dip2px(panel.getContext(), align.getFloat("marginLeft"));
			laParams.rightMargin = DensityUtil.dip2px(panel.getContext(), align.getInt("marginRight"));
			laParams.topMargin = marginTop;
			laParams.width = (int)(rr.width() * scale);
			laParams.height = rr.height();
		} else if (mode.equals("rightBotton") || mode.equals("rightBottom")) {
			float scale = align.getFloat("scale");
			int marginTop = hBottom - DensityUtil.dip2px(panel.getContext(), align.getFloat("marginBottom")) - rr.height();

			laParams.leftMargin = (int)(wRight - DensityUtil.dip2px(panel.getContext(), align.getFloat("marginRight")) - rr.width() * scale);
			laParams.rightMargin = DensityUtil.dip2px(panel.getContext(), align.getInt("marginRight"));
			laParams.topMargin = marginTop;
			laParams.width = (int)(rr.width() * scale);
			laParams.height = rr.height();
		}
	}

	/**
	 * The label has no field value, so both methods accept any node without reading it.
	 */
	@Override
	public boolean setField(TreeNode nb) {
		return true;
	}

	@Override
	public boolean updateField(TreeNode nb) {
		return true;
	}

	@Override
	public boolean verify() {
		return false;
	}
}
