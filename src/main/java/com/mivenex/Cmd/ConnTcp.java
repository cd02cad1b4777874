package com.mivenex.Cmd;

import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sends queued requests to the server one at a time off the UI thread: one JSON line out, one
 * line back, within the request's time-out. The reply (arg1 0) or failure (arg1 -1) goes to the
 * request's handler with the request as obj.
 */
public class ConnTcp {
	/**
	 * Unbounded; requests are served in the order they were put, each on its own socket.
	 */
	static final LinkedBlockingQueue<CmdRequest> _queue = new LinkedBlockingQueue<>();
	static Thread _thread;

	public static synchronized void putRequest(CmdRequest req) {
		_queue.add(req);
		// One worker for the process, started on first use; as a daemon it does not keep the VM
		// alive.
		if (_thread == null) {
			_thread = new Thread(new Runnable() {
				@Override
				public void run() {
					serve();
				}
			}, "ConnTcp");
			_thread.setDaemon(true);
			_thread.start();
		}
	}

	static void serve() {
		while (true) {
			CmdRequest req;
			try {
				req = _queue.take();
			} catch (InterruptedException e) {
				return;
			}
			int ok = -1;
			try (Socket s = open(req)) {
				// setSoTimeout(0) would mean waiting for the reply without limit.
				s.setSoTimeout((int) req._timeout);
				OutputStream out = s.getOutputStream();
				out.write((req._req + "\n").getBytes("UTF-8"));
				out.flush();
				// Only the first line counts, so neither the request's JSON nor the reply may span
				// lines.
				String line = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
				if (line != null) {
					req._rsp = line;
					ok = 0;
				}
			} catch (Exception e) {
				req._rsp = "";
			}
			// Sent once per request, success or not, to the request's own handler.
			if (req._h != null) req._h.sendMessage(Message.obtain(req._h, 0, ok, 0, req));
		}
	}

	/** Connects to the request's host or, when it cannot be reached, to the next of _domain2, _domain3 that is set. */
	static Socket open(CmdRequest req) throws IOException {
		IOException failed = null;
		// The first host is _ip when set, else _domain, and is always tried; the fallbacks are
		// skipped when empty.
		for (String host : new String[]{req._ip.isEmpty() ? req._domain : req._ip, req._domain2, req._domain3}) {
			if (failed != null && host.isEmpty()) continue;
			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress(host, req._port), (int) req._timeout);
				return s;
			} catch (IOException e) {
				s.close();
				failed = e;
			}
		}
		// The last connect error; e.g. the first host fails, _domain2 is empty, _domain3 fails:
		// _domain3's error is thrown.
		throw failed;
	}
}
