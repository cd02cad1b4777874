package com.mivenex.Data;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

import java.util.Map;
import java.util.TreeMap;

/** Values for views and settings. */
public class DataHelper {
	static final Map<String, IData> _datas = new TreeMap<>();

	static {
		MyApplication.initData(_datas);
	}

	/** A user setting ("config.x.y" is x.y of UtilsField.config()), or def when unset. */
	public static String getcfg(String key, String def) {
		// e.g. "config.lock.auto" and "lock.auto" read the same setting; an empty value counts as
		// unset.
		String v = UtilsField.config().get(key.startsWith("config.") ? key.substring(7) : key);
		return v.isEmpty() ? def : v;
	}

	/** The value of field for a view: from the source its node names in "data", else from data. */
	public static String getval(TreeNode node, TreeNode data, String field) {
		// No "data" name, or an unregistered one, reads the field straight from data.
		IData d = _datas.get(node.get("data"));
		return d != null ? d.get(node, data, field) : data.get(field);
	}
}
