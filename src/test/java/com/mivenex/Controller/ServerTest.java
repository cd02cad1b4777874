/*
 * Runs action chains against a local CarServer on a free port and checks what it received and what
 * the app stored. point writes the port into the application.server config and re-inits Server, so
 * later calls can redirect requests to other sockets within one test. The start action gets a
 * second step that sets cmd_ok to 1, which shows whether the chain got past the server step.
 * Failing replies come from fake, a one-shot socket that either answers a single line or stays
 * silent.
 */
package com.mivenex.Controller;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Fixture;
import com.mivenex.Utils.DbUtil;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.stub.CarServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Server transactions against the server stand-in: commands, the BLE log upload, the NFC keys. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	CarServer server;
	TreeNode dev;

	@Before
	public void setUp() throws Exception {
		Fixture.reset();
		dev = Fixture.device("T1");
		// Port 0 lets the system pick a free port, which is read back through port().
		server = new CarServer(0);
		point(server.port());
		Fixture.start();
		// a step after the command marks that the chain went on
		UtilsApp.gsAppCfg().set("actions.main.start.s2.type", "touch");
		UtilsApp.gsAppCfg().set("actions.main.start.s2.bind", "dev");
		UtilsApp.gsAppCfg().set("actions.main.start.s2.field", "cmd_ok");
		UtilsApp.gsAppCfg().set("actions.main.start.s2.value", "1");
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	static void point(int port) {
		UtilsApp.gsAppCfg().set("application.server.port", "" + port);
		// The 1000 ms timeout keeps the silent-server case short; Server.init rereads the node so
		// the new port takes effect at once.
		UtilsApp.gsAppCfg().set("application.server.timeout", "1000");
		Server.init(UtilsApp.gsAppCfg().node("application.server"));
	}

	void tap(String image) {
		Fixture.image(ControllerHelper.top()._layout, image).performClick();
		Fixture.idle();
	}

	/** A server at port that answers every request with reply (null: never answers). */
	static ServerSocket fake(final String reply) throws Exception {
		// Loopback only, backlog 5, system-chosen port; the thread accepts a single connection,
		// reads up to 4096 request bytes, then either writes reply plus a newline or holds the
		// socket for 3 s so the client's 1000 ms timeout fires.
		final ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket s = ss.accept()) {
				s.getInputStream().read(new byte[4096]);
				if (reply == null) Thread.sleep(3000);
				else {
					OutputStream o = s.getOutputStream();
					o.write((reply + "\n").getBytes());
					o.flush();
				}
			} catch (Exception e) {
				// closed
			}
		}).start();
		return ss;
	}

	@Test
	public void commandReplyReachesItsSlot() throws Exception {
		tap("images/unlock.png");
		// The unlock tap sends code 303110 for tid T1; cmd_ok becoming 1 shows that the reply
		// reached its waiting slot and the chain went on.
		assertTrue(Fixture.await(() -> dev.get("cmd_ok").equals("1")));
		JSONObject rq = server.received.get(0);
		assertEquals("303110", rq.getJSONObject("sys_head").getString("code"));
		assertEquals("T1", rq.getJSONObject("sys_head").getString("tid"));
	}

	@Test
	public void commandGoesToTheNextHostWhenTheFirstCannotBeReached() throws Exception {
		// A host under .invalid never resolves, so cmd_ok is set only if the request is retried on
		// domain2.
		UtilsApp.gsAppCfg().set("application.server.ip", "carkey-server.invalid");
		UtilsApp.gsAppCfg().set("application.server.domain2", "127.0.0.1");
		point(server.port());
		tap("images/unlock.png");
		assertTrue(Fixture.await(() -> dev.get("cmd_ok").equals("1")));
	}

	@Test
	public void refusedUnreachableMalformedAndSilentRepliesEndTheChain() throws Exception {
		// Four failures in turn (a refused code, a malformed reply, a silent server and no server
		// at all), and none of them may set cmd_ok.
		UtilsApp.gsAppCfg().set("actions.main.start.s1.code", "309999");
		tap("images/unlock.png");
		assertTrue(Fixture.await(() -> server.received.size() == 1));
		for (String reply : new String[]{"not json", null}) {
			ServerSocket ss = fake(reply);
			point(ss.getLocalPort());
			tap("images/unlock.png");
			// 1500 ms outlasts the 1000 ms timeout, so the silent case ends before its socket is
			// closed.
			Thread.sleep(1500);
			Fixture.idle();
			ss.close();
		}
		server.close();
		tap("images/unlock.png");
		Thread.sleep(300);
		Fixture.idle();
		assertEquals("", dev.get("cmd_ok"));
	}

	@Test
	public void bleLogUploadsOldestFirstAndDeletesAcknowledgedRows() throws Exception {
		CmdRequest req = new CmdRequest();
		req._trcd = "303110";
		ActionBleSync.addCtrl(req);
		ActionBleSync.addResponse("303110");
		ActionBleSync.addStatus("303110");
		// Each add logs a row; the upload sends every row as 303990 and deletes the rows the
		// server acknowledges, so the table ends up empty.
		assertTrue(Fixture.await(() -> DbUtil.getDatabase().query("bletrs", null, null, null, null, null, null, null).getCount() == 0));
		java.util.List<String> skeys = new java.util.ArrayList<>(), steps = new java.util.ArrayList<>();
		for (JSONObject rq : server.received) {
			assertEquals("303990", rq.getJSONObject("sys_head").getString("code"));
			String skey = rq.getJSONObject("body").getString("skey");
			// A skey may be sent more than once, so only its first request counts, and the steps
			// must arrive as 1, 2, 3, oldest first.
			if (!skeys.contains(skey)) {
				skeys.add(skey);
				steps.add(rq.getJSONObject("body").getString("step"));
			}
		}
		assertEquals(java.util.Arrays.asList("1", "2", "3"), steps);
		// A row logged from another thread must also be uploaded and deleted.
		Thread other = new Thread(() -> ActionBleSync.addCtrl(req));
		other.start();
		other.join();
		assertTrue(Fixture.await(() -> DbUtil.getDatabase().query("bletrs", null, null, null, null, null, null, null).getCount() == 0));
	}

	@Test
	public void bleLogRowIsKeptWhenTheServerRefuses() throws Exception {
		// Row 1_1_0 is answered with EC0500 and must stay; after pointing back to the server, a
		// second sync removes it.
		DbUtil.getInstance().addCtrl("1_1_0", "{\"trcd\":\"303110\"}");
		ServerSocket ss = fake("{\"sys_head\":{\"ret_code\":\"EC0500\"},\"body\":{\"skey\":\"1_1_0\"}}");
		point(ss.getLocalPort());
		tap("images/btn_sync.png");
		Thread.sleep(500);
		Fixture.idle();
		ss.close();
		assertEquals(1, DbUtil.getDatabase().query("bletrs", null, null, null, null, null, null, null).getCount());
		point(server.port());
		tap("images/btn_sync.png");
		assertTrue(Fixture.await(() -> DbUtil.getDatabase().query("bletrs", null, null, null, null, null, null, null).getCount() == 0));
	}

	@Test
	public void nfcWindowListsAddsUpdatesAndDeletesServerKeys() throws Exception {
		// Each answer queues one NFC key for 303161 on T1; the window lists both, and the second
		// ends up at nfcs.1.
		for (String name : new String[]{"Card A", "Card B"}) {
			JSONObject rq = new JSONObject().put("sys_head", new JSONObject().put("code", "303161").put("tid", "T1"))
					.put("body", new JSONObject().put("nfc_name", name));
			server.answer(rq);
		}
		tap("images/btn_nfc.png");
		NFCBLEController nfc = (NFCBLEController) ControllerHelper.top();
		ListView list = Fixture.find(nfc._layout, ListView.class).get(0);
		assertTrue(Fixture.await(() -> list.getAdapter().getCount() == 2));
		assertEquals("Card B", dev.get("nfcs.1.nfc_name"));

		// Adding Card C through the dialog gives three rows.
		tap("images/btn_add.png");
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editText)).setText("Card C");
		d.findViewById(R.id.ok).performClick();
		assertTrue(Fixture.await(() -> list.getAdapter().getCount() == 3));

		// populateItems lays out the rows so their buttons exist; row 0's update button renames
		// Card A to Card A2.
		shadowOf(list).populateItems();
		Fixture.find(list.getChildAt(0), android.view.View.class).stream().filter(v -> "images/btn_upd.png".equals(v.getTag())).findFirst().get().performClick();
		Fixture.idle();
		d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editText)).setText("Card A2");
		d.findViewById(R.id.ok).performClick();
		assertTrue(Fixture.await(() -> dev.get("nfcs.0.nfc_name").equals("Card A2")));

		// Row 1's delete leaves two rows, and nfcs.1 is gone from the device.
		Fixture.find(list.getChildAt(1), android.view.View.class).stream().filter(v -> "images/btn_del.png".equals(v.getTag())).findFirst().get().performClick();
		assertTrue(Fixture.await(() -> list.getAdapter().getCount() == 2));
		assertFalse(dev.has("nfcs.1"));
	}

	@Test
	public void nfcRowsKeepTheirStatusThroughTheRefreshAndGoWithTheWindow() throws Exception {
		server.answer(new JSONObject().put("sys_head", new JSONObject().put("code", "303161").put("tid", "T1"))
				.put("body", new JSONObject().put("nfc_name", "Card A")));
		tap("images/btn_nfc.png");
		ListView list = Fixture.find(ControllerHelper.top()._layout, ListView.class).get(0);
		assertTrue(Fixture.await(() -> list.getAdapter().getCount() == 1));
		shadowOf(list).populateItems();
		// After a field refresh with id 0, row 0 must still show key_on.
		ViewHelper.updateField(0, null);
		Fixture.idle();
		Fixture.image(list.getChildAt(0), "images/key_on.png");
		// The row holder gives its view id, and closing the window must leave no views registered
		// under it.
		int cell = ((NFCBLEController.ViewHolder) list.getChildAt(0).getTag()).vid;
		tap("images/btn_close.png");
		assertTrue(ViewHelper.getViewList(cell).isEmpty());
	}
}
