package com.mivenex.Utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * Reads the XML config in the app's assets into TreeNodes: an element's attributes and child
 * elements become its children, its text its value; a leading '_' of a name is dropped, so keys
 * can start with a digit (&lt;_303169&gt; is 303169). A window file cached by UtilsApp.updappcfg in
 * the database (key cfgcache.&lt;distribute&gt;&lt;version&gt;.&lt;file&gt;) is read instead of the asset.
 */
public class LoadXml {

	boolean load(TreeNode target, String file) {
		String cached = "";
		// No database yet at early start-up: the assets are read directly.
		if (DbUtil.getDatabase() != null)
			cached = DbUtil.getDatabase().getValue("cfgcache." + Distribute.getDistribute() + Distribute.getAppVersion() + "." + file, "");
		// A cached entry that is not JSON falls through to the asset.
		if (!cached.isEmpty() && TreeJson.parse(target, cached)) return true;
		try (InputStream in = MyApplication.getInstance().getAssets().open(file)) {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(in, "UTF-8");
			while (p.next() != XmlPullParser.START_TAG) ;
			read(p, target);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void read(XmlPullParser p, TreeNode node) throws Exception {
		for (int i = 0; i < p.getAttributeCount(); i++)
			node.set("[" + p.getAttributeName(i).replaceFirst("^_", "") + "]", p.getAttributeValue(i));
		StringBuilder text = new StringBuilder();
		int ev;
		while ((ev = p.next()) != XmlPullParser.END_TAG) {
			if (ev == XmlPullParser.START_TAG) read(p, node.node("[" + p.getName().replaceFirst("^_", "") + "]"));
			else if (ev == XmlPullParser.TEXT) text.append(p.getText());
		}
		// Whitespace-only text is dropped; text split by child elements is joined before trimming.
		if (text.toString().trim().length() > 0) node.set("", text.toString().trim());
	}

	public void loadflst(TreeNode lst) {
		load(lst, "files.xml");
	}

	public void loadflink(TreeNode link) {
		load(link, "links.xml");
	}

	public void loadapp(TreeNode cfg) {
		load(cfg.node("application"), "app.xml");
	}

	public void loadact(TreeNode cfg) {
		load(cfg.node("actions"), "actions.xml");
	}

	public void loadble(TreeNode ble) {
		load(ble, "ble.xml");
	}

	/** Each window named in files.xml under "wnd" goes to windows.&lt;name&gt;. */
	public void loadwnd(TreeNode cfg) {
		for (String k : UtilsApp.gsFileList.node("wnd").enumerator(-1)) {
			TreeNode w = cfg.node("windows").node(k);
			// Cleared first, so a reload keeps no keys from the previous load of that window.
			w.clear();
			load(w, getFileLink(k));
		}
	}

	public void loadlang(TreeNode lang) {
		lang.clear();
		// Falls back to English when the language's file is missing or unreadable; the node is
		// cleared only before the first try.
		if (!load(lang.node("lang"), getFileLink("lang_" + Distribute.getLanguage())))
			load(lang.node("lang"), getFileLink("lang_en"));
	}

	public boolean loadWidget(TreeNode wdg, String name) {
		return load(wdg, getFileLink(name));
	}

	public String getFileLink(String name) {
		String f = UtilsApp.gsFileLink.get(name);
		// Names missing from links.xml map to name + ".xml", e.g. lang_de gives lang_de.xml.
		return f.isEmpty() ? name + ".xml" : f;
	}
}
