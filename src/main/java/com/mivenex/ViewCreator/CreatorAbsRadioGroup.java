/*
 * Builds a horizontal, wrapping radio group from the node's "option" children and keeps its
 * selection in step with one record field. create makes a RadioButton for each option that passes
 * the platform filter and fills the label and value maps. It then checks the first button and
 * seeds the selection through updateField, from a binding, a formatted struct, a stored "initload"
 * value or "defval". updateField turns an incoming value into a button index via _mval. setField
 * and saveField read the value back out to the record, a stored variable and any binding. create
 * must run first, since every other method relies on _node, _picker and the lists it fills.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.FlowRadioGroup;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CreatorAbsRadioGroup extends IViewCreator {
	RelativeLayout		_layout;
	ArrayList<ArrayList<String>>	_opts2;
	ArrayList<ArrayList<ArrayList<String>>>	_opts3;
	RadioGroup			_picker;
	int					_task_time;
	String				_lastval				= null;

	// for plain option
	Map<String, String>	_mkey					= new TreeMap<String, String>();
	Map<String, Integer>	_mval					= new TreeMap<String, Integer>();
	List<String>		_opts					= new ArrayList<String>();
	List<RadioButton>	_btns					= new ArrayList<RadioButton>();
	String				_key					= "";
	String				_val					= "";
	String				_dkey					= "";
	String				_dval					= "";
	int					_selidx					= 0;

	@Override
	public void changeLang(TreeNode node) {
		// Re-translates every button from the untranslated key stored under the resource-id tag,
		// so labels follow a language switch without rebuilding the group.
		if(_btns != null){
			for (RadioButton btn : _btns) {
				btn.setText(Lang.get((String) btn.getTag(R.drawable.abc_vector_test)));
			}
		}
	}

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect prect, float scale) {
		Rect			rt = new Rect(0, 0, prect.width(), prect.height());

		// get create parameters
		_vidx		= vidx;
		_trans		= parent.trans();
		_prect		= new Rect(prect);
		_node		= node;
		_parent		= parent;

		// size parameters
		initSize();

		_layout = new RelativeLayout(parent.getContext());
		_picker = new FlowRadioGroup(parent.getContext());

		styleListBackground(_layout, prect);
		styleSeparator(_layout, prect);
		addListIcon(_layout, prect);

		_picker.setOrientation(RadioGroup.HORIZONTAL);
		LinearLayout.LayoutParams	lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		TreeNode	optp = _node.node("option");
		Iterator<String>	itr = optp.enumerator(-14).iterator();

		// The node's own "defval" and "defkey" seed the current value and label; when "defval" is
		// empty, the first option kept by the loop supplies them instead.
		_dval		= _node.get("defval");
		_val		= _dval;
		_dkey		= Lang.get(_node, "defkey");
		_key		= _dkey;

		while (itr.hasNext()) {
			String		btnid = itr.next();
			TreeNode	node2 = optp.node(btnid);

			// An option with a non-empty "platform" is kept only if that string contains "ads"; an
			// option with no platform is always kept.
			if (!node2.get("platform").isEmpty() && !node2.get("platform").contains("ads"))
				continue;

			RadioButton	btn = new RadioButton(_picker.getContext());
			btn.setText(Lang.get(node2.get("key")));
			// Each button carries two tags: the keyed one holds the untranslated label for
			// changeLang, and the plain tag set below holds the option value that setField reads
			// back.
			btn.setTag(R.drawable.abc_vector_test, node2.get("key"));
			_picker.addView(btn, lp);

			styleButton(btn);

			btn.setTag(node2.get("val"));
			if(_node.has("action")){
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);
					}
				});
			}

			_btns.add(btn);
			_opts.add(Lang.get(node2, "key"));
			_mkey.put(Lang.get(node2, "key"), node2.get("val"));
			// size()-1 right after the add is this button's position in _btns, so the third kept
			// option maps to index 2.
			_mval.put(node2.get("val"), _btns.size()-1);
			if(_val.isEmpty()){
				_dval	= node2.get("val");
				_val	= _dval;
				_dkey	= Lang.get(node2, "key");
				_key	= _dkey;
			}
		}

		// _val is reset to the first option's value even if "defval" named another one; the source
		// chosen at the end of create can still move the check through updateField.
		if(!_opts.isEmpty()){
			_val = _mkey.get(_opts.get(0));
			_btns.get(0).setChecked(true);
		}

		_layout.setClickable(true);

		RelativeLayout.LayoutParams	flp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		flp.leftMargin	= (int)il;
		flp.topMargin	= (int)it;
		flp.width		= (int)iw;
		// The group's height is one item height per row, so ih 40 with "rows" 3 gives 120 px.
		flp.height		= (int)ih * _node.getInt("rows");
		parent.addView(_picker, flp);

		TreeNode	column = new TreeNode();
		// Only the first matching source is applied, in the order binding, formatted struct,
		// "initload", "defval"; a bound variable that is empty falls back to "defval".
		if (ViewHelper.hasBind(node)) {
			String	bindvar = ViewHelper.getBind(node);
			if(bindvar.isEmpty())
				bindvar = _node.get("defval");
			column.set(_node.get("field"), bindvar);
			updateField(column);
		}
		else if (_node.has("format") && _node.has("format.struct")) {
			updateField(column);
		}
		else if (_node.has("initload")) {
			column.set(_node.get("field"), UtilsVar.getString("field." + _node.get("initload")));
			updateField(column);
		}
		else if (_node.has("defval")) {
			column.set(_node.get("field"), _node.get("defval"));
			updateField(column);
		}
		return rt.height();
	}

	@Override
	public boolean setField(TreeNode fields) {
		if (_picker != null && fields != null) {
			// _val is taken from the checked button's tag; with no button checked, it keeps its
			// previous value.
			for (int i = 0; i < _btns.size(); i++) {
				if(_btns.get(i).isChecked())
					_val = (String) _btns.get(i).getTag();
			}
			if (!_node.get("initsave").isEmpty())
				UtilsVar.setString("field." + _node.get("initsave"), _val);
			// With a "format.type", only the formatter writes the record; with a bare "format",
			// the raw value is also written under "field" after the formatter runs.
			if(!_node.get("format.type").isEmpty())
				FormatterHelper.set(_node, fields, _val);
			else if(_node.has("format")){
				FormatterHelper.set(_node, fields, _val);
				fields.set(_node.get("field"), _val);
			}
			else
				fields.set(_node.get("field"), _val);

			if (ViewHelper.hasBind(_node))
				ViewHelper.setBind(_vidx, _node, _val);

			return true;
		}
		return false;
	}

	@Override
	public void saveField() {
		if (ViewHelper.hasBind(_node))
			ViewHelper.setBind(_vidx, _node, _val);

		if (!_node.get("initsave").isEmpty())
			UtilsVar.setString("field." + _node.get("initsave"), _val);

	}

	@Override
	public boolean updateField(TreeNode fields) {
		if (_picker != null) {
			String strtext = FormatterHelper.get(_node, fields);
			// An empty formatted value leaves the selection as it is and still reports success.
			if (strtext.isEmpty())
				return true;
			try {
				// A value absent from _mval gives null, and unboxing it throws the
				// NullPointerException caught below, so an unknown value leaves the buttons, _key
				// and _val as they were.
				int idx = _mval.get(strtext);
				_key = _opts.get(idx);
				_val = strtext;
				_btns.get(idx).setChecked(true);
				_lastval = _val;
				// With "optionvar" set to 1, the accepted value is also written back into the
				// incoming record under "field".
				if(_node.get("optionvar").equals("1"))
					fields.set(_node.get("field"), _val);
			} catch (NullPointerException e) {
			}
		}
		return true;
	}

	@Override
	public boolean verify() {return false;	}

	@Override
	public String getLabel() {
		return null;
	}

}
