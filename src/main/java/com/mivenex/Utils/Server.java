package com.mivenex.Utils;

/** The server's address and time-out, from application.server of the config. */
public class Server {
	static String _ip = "", _domain = "", _domain2 = "", _domain3 = "";
	static int _port;
	static long _timeout;

	public static void init(TreeNode cfg) {
		// cfg.get gives "" for a missing key, so these are never null and checkDomain can call
		// isEmpty.
		_ip = cfg.get("ip");
		_domain = cfg.get("domain");
		_domain2 = cfg.get("domain2");
		_domain3 = cfg.get("domain3");
		_port = cfg.getInt("port");
		// An absent key gives 10000; a present but non-numeric value gives 0.
		_timeout = cfg.has("timeout") ? cfg.getInt("timeout") : 10000;
	}

	/** With no ip set, the first domain given is used as the host. */
	public static void checkDomain() {
		// Once _ip is set the later domains are skipped, so domain wins over domain2 and domain3.
		for (String d : new String[]{_domain, _domain2, _domain3})
			if (_ip.isEmpty() && !d.isEmpty()) _ip = d;
	}

	public static String getIp() {
		return _ip;
	}

	public static String getDomain() {
		return _domain;
	}

	public static String getDomain2() {
		return _domain2;
	}

	public static String getDomain3() {
		return _domain3;
	}

	public static int getPortCmd() {
		return _port;
	}

	public static long getTimeout() {
		return _timeout;
	}
}
