/*
 * Lazily creates one helper on the database file mivenex.db, version 1; getInstance is
 * synchronized so concurrent first calls share it.
 */
package com.mivenex.Utils;

/** The app's one database, over MyDatabaseHelper. */
public class DbUtil {
	private static DbUtil _me;
	private final MyDatabaseHelper _db;

	private DbUtil() {
		_db = new MyDatabaseHelper(MyApplication.getInstance(), "mivenex.db", null, 1);
	}

	public static synchronized DbUtil getInstance() {
		if (_me == null) _me = new DbUtil();
		return _me;
	}

	public static MyDatabaseHelper getDatabase() {
		// Returns null before the application exists, so callers such as LoadXml can skip the
		// cache.
		return MyApplication.getInstance() == null ? null : getInstance()._db;
	}

	public long addCtrl(String skey, String val) {
		return _db.addCtrl(skey, val);
	}

	public long delBleCtrl(String skey) {
		return _db.delBleCtrl(skey);
	}

	public void clear() {
		_db.close();
	}
}
