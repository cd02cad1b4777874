package com.mivenex.Utils;

/** The app's language strings ("lang.*"), loaded by LoadXml for Distribute.getLanguage(). */
public class Lang {
	public TreeNode _lang = new TreeNode();

	public static String get(String key) {
		return UtilsApp.gsLang._lang.get(key);
	}

	/** The string whose key is the value of field in node. */
	public static String get(TreeNode node, String field) {
		// e.g. field "title" holding "lang.x" returns the string for lang.x.
		return get(node.get(field));
	}
}
