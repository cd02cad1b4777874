/*
 * Stand-in for the app's server (a server that commands vehicles, not rebuilt here): a small TCP
 * server on 127.0.0.1 answering the JSON line of each transaction with one JSON line. It keeps the
 * NFC keys it is given per tid (303160 list, 303161 add, 303162 update, 303163 delete, by keyid;
 * replies give the row's position as idx), acknowledges a 303990 log upload with its skey, answers
 * vehicle commands (3031xx, 3034xx) with success and refuses any other code with EC0404.
 * Run: java com.mivenex.stub.CarServer PORT (0 picks a free port).
 */
package com.mivenex.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarServer implements Runnable {
	final ServerSocket _ss;
	final Map<String, List<JSONObject>> _keys = new HashMap<>();
	int _keyid = 0;
	/** Every request received, in order. */
	public final List<JSONObject> received = new ArrayList<>();

	public CarServer(int port) throws Exception {
		_ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this, "CarServer");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return _ss.getLocalPort();
	}

	public void close() throws Exception {
		_ss.close();
	}

	@Override
	public void run() {
		while (!_ss.isClosed()) {
			try (Socket s = _ss.accept()) {
				String line = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
				OutputStream out = s.getOutputStream();
				out.write((answer(new JSONObject(line)).toString() + "\n").getBytes("UTF-8"));
				out.flush();
			} catch (Exception e) {
				// connection closed or not JSON: nothing to answer
			}
		}
	}

	public synchronized JSONObject answer(JSONObject rq) throws Exception {
		received.add(rq);
		String code = rq.getJSONObject("sys_head").getString("code");
		JSONObject body = rq.optJSONObject("body") == null ? new JSONObject() : rq.getJSONObject("body");
		List<JSONObject> keys = _keys.computeIfAbsent(rq.getJSONObject("sys_head").optString("tid"), k -> new ArrayList<>());
		JSONObject rb = new JSONObject();
		String ret = "000000";
		if (code.equals("303160")) {
			JSONArray rows = new JSONArray();
			for (JSONObject k : keys) rows.put(row(keys, k));
			rb.put("rows", rows);
		} else if (code.equals("303161")) {
			JSONObject k = new JSONObject().put("keyid", "" + ++_keyid).put("nfc_name", body.optString("nfc_name")).put("status", "1");
			keys.add(k);
			rb = row(keys, k);
		} else if (code.equals("303162") || code.equals("303163")) {
			JSONObject k = find(keys, body.optString("keyid"));
			if (k == null) ret = "EC0404";
			else if (code.equals("303162")) rb = row(keys, k.put("nfc_name", body.optString("nfc_name")));
			else {
				rb.put("idx", "" + keys.indexOf(k));
				keys.remove(k);
			}
		} else if (code.equals("303990") && body.has("skey")) {
			rb.put("skey", body.getString("skey"));
		} else if (!code.startsWith("3031") && !code.startsWith("3034")) {
			ret = "EC0404";
		}
		return new JSONObject().put("sys_head", new JSONObject().put("code", code).put("ret_code", ret)).put("body", rb);
	}

	static JSONObject row(List<JSONObject> keys, JSONObject k) throws Exception {
		return new JSONObject(k.toString()).put("idx", "" + keys.indexOf(k));
	}

	static JSONObject find(List<JSONObject> keys, String keyid) {
		for (JSONObject k : keys) if (k.optString("keyid").equals(keyid)) return k;
		return null;
	}

	public static void main(String[] args) throws Exception {
		CarServer s = new CarServer(Integer.parseInt(args[0]));
		System.out.println("listening on 127.0.0.1:" + s.port());
		Thread.currentThread().join();
	}
}
