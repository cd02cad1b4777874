/*
 * Starts the main activity under Robolectric, changes fields of the current device or the main
 * window's view config, then calls ViewHelper.updateField to refresh the views and checks what
 * they show: image tags, visibility, radio checks, pager pages and label layout. setUp resets the
 * shared app state and makes T1 the current device before each test. Most config edits come before
 * Fixture.start, which builds the views. Views are reached through the creator registered under
 * the top controller's view id, or by walking the layout for a class or an image tag.
 */
package com.mivenex.Controller;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.flyco.tablayout.SlidingTabLayout;
import com.mivenex.Fixture;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsVar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The main window's views as a user sees them change (jobs 2 to 6). */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	/**
	 * Field node of the current device; tests write device state into it and read back what
	 * actions wrote.
	 */
	TreeNode dev;

	@Before
	public void setUp() {
		// Reset must come first: it clears UtilsField.config(), which is where device() stores the
		// current tid.
		Fixture.reset();
		dev = Fixture.device("T1");
	}

	/**
	 * Valid only after Fixture.start has built the main window, since the lookup uses the top
	 * controller's view id.
	 */
	static IViewCreator creator(String id) {
		return ViewHelper.getCreator(ControllerHelper.top()._vid, id);
	}

	/**
	 * Returns the live node of the app config, so edits change what the views read on their next
	 * build or update.
	 */
	static TreeNode cfg(String path) {
		return UtilsApp.gsAppCfg().node("windows.main.views." + path);
	}

	@Test
	public void imageFollowsTheDeviceAndPlaysItsFrames() throws Exception {
		dev.set("lloc.lockst", "0");
		Fixture.start();
		View lock = creator("lock").getView();
		// A view's tag holds the image path it shows; lockst 0, set before start, gives the
		// unlocked image.
		assertEquals("images/unlock.png", lock.getTag());
		dev.set("lloc.lockst", "1");
		// Views only follow a device field change when updateField re-evaluates them.
		ViewHelper.updateField(0, null);
		assertEquals("images/lock_a.png", lock.getTag());
		// Sleeping a second of real time and then idling the main looper lets the frame sequence
		// finish, so the view ends on its last image.
		Thread.sleep(1000);
		Fixture.idle();
		assertEquals("images/lock.png", lock.getTag());
	}

	@Test
	public void imageVisibilityComparesAsBoolAndHidesOnFalse() {
		TreeNode n = cfg("lock");
		// With bool comparison, 7 counts as true and shows the view; 0 counts as false and gives
		// GONE rather than INVISIBLE.
		n.set("visibile.compare", "bool");
		n.set("visibile.0", "0");
		n.set("visibile.1", "1");
		dev.set("lloc.lockst", "7");
		Fixture.start();
		View lock = creator("lock").getView();
		assertEquals(View.VISIBLE, lock.getVisibility());
		dev.set("lloc.lockst", "0");
		ViewHelper.updateField(0, null);
		assertEquals(View.GONE, lock.getVisibility());
	}

	@Test
	public void imageLohiAndDimageModes() {
		TreeNode n = cfg("lock");
		// In lohi mode the field is compared with level 5: 3 picks image.lo, and later 7 picks
		// image.hi.
		n.set("mode", "lohi");
		n.set("level", "5");
		n.set("image.lo", "images/key_off.png");
		dev.set("lloc.lockst", "3");
		Fixture.start();
		assertEquals("images/key_off.png", creator("lock").getView().getTag());
		// image.hi is added after start and still shows on the next update, so this config is read
		// again at each update.
		n.set("image.hi", "images/key_on.png");
		dev.set("lloc.lockst", "7");
		ViewHelper.updateField(0, null);
		assertEquals("images/key_on.png", creator("lock").getView().getTag());
		// In field mode the path is prefix plus field value plus ".png": "images/btn_" and "call"
		// give "images/btn_call.png".
		n.set("style.dimage.mode", "field");
		n.set("style.dimage.prefix", "images/btn_");
		dev.set("lloc.lockst", "call");
		ViewHelper.updateField(0, null);
		assertEquals("images/btn_call.png", creator("lock").getView().getTag());
	}

	@Test
	public void imageUrlIsDownloadedOffTheUiThread() throws Exception {
		java.io.File f = java.io.File.createTempFile("key", ".png");
		// The asset is copied to a temp file so the view can be given a file URL to load.
		java.nio.file.Files.copy(com.mivenex.Utils.MyApplication.getInstance().getAssets().open("images/key_on.png"), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// Erasing the default image leaves the URL as the only source for b1.
		cfg("b1.image").erase("default");
		cfg("b1").set("image.url", f.toURI().toString());
		Fixture.start();
		android.widget.ImageView v = (android.widget.ImageView) creator("b1").getView();
		// No tag right after start means the image did not come from an asset path; await then
		// polls the looper for up to 5 s until the drawable arrives.
		assertEquals(null, v.getTag());
		assertTrue(Fixture.await(() -> v.getDrawable() != null));
	}

	@Test
	public void imageFlashesAndComesBack() {
		Fixture.start();
		View lock = creator("lock").getView();
		// flashing(2, 100) hides the view at once, shows it again after 100 ms and leaves it
		// visible once the flashing is over.
		creator("lock").flashing(2, 100);
		assertEquals(View.GONE, lock.getVisibility());
		org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, lock.getVisibility());
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, lock.getVisibility());
	}

	@Test
	public void imageClickAndLongClickRunTheirActions() {
		dev.set("air.temp", "20");
		Fixture.start();
		// The click posts the button's action; idle runs it, raising air.temp by 0.5 from 20.
		Fixture.image(ControllerHelper.top()._layout, "images/btn_temp.png").performClick();
		Fixture.idle();
		assertEquals("20.5", dev.get("air.temp"));
		// Giving lock the same action makes a long click run it too, so 20.5 becomes 21.0.
		cfg("lock").set("action", "actions.main.tempup");
		creator("lock").getView().performLongClick();
		Fixture.idle();
		assertEquals("21.0", dev.get("air.temp"));
	}

	@Test
	public void animatedImageShowsAnimationOnlyWhileRunning() {
		// While btol is 1, lloc.eng chooses between the running fan and fan_off; with btol 0 both
		// are hidden.
		dev.set("btol", "1");
		dev.set("lloc.eng", "1");
		Fixture.start();
		View root = ControllerHelper.top()._layout;
		assertEquals(View.VISIBLE, Fixture.image(root, "images/fan.png").getVisibility());
		assertEquals(View.GONE, Fixture.image(root, "images/fan_off.png").getVisibility());
		dev.set("lloc.eng", "0");
		ViewHelper.updateField(0, null);
		assertEquals(View.VISIBLE, Fixture.image(root, "images/fan_off.png").getVisibility());
		assertEquals(View.GONE, Fixture.image(root, "images/fan.png").getVisibility());
		dev.set("btol", "0");
		ViewHelper.updateField(0, null);
		assertEquals(View.GONE, Fixture.image(root, "images/fan_off.png").getVisibility());
		assertEquals(View.GONE, Fixture.image(root, "images/fan.png").getVisibility());
	}

	@Test
	public void radioShowsLabelsChecksTheBindAndWritesBack() {
		// air.mode 2 checks the button at index 2; initsave also stores each choice under the var
		// field.airmode.
		dev.set("air.mode", "2");
		cfg("airmode").set("initsave", "airmode");
		Fixture.start();
		List<RadioButton> btns = Fixture.find(ControllerHelper.top()._layout, RadioButton.class);
		assertEquals("Cool", btns.get(1).getText().toString());
		assertTrue(btns.get(2).isChecked());
		btns.get(1).performClick();
		TreeNode out = new TreeNode();
		// setField writes the checked button's index into the given node; the click has already
		// written it to the device and the var.
		creator("airmode").setField(out);
		assertEquals("1", out.get("air.mode"));
		assertEquals("1", dev.get("air.mode"));
		assertEquals("1", UtilsVar.getString("field.airmode"));
		dev.set("air.temp", "20");
		// The radio's action runs on a click even when that click picks index 0.
		cfg("airmode").set("action", "actions.main.tempup");
		btns.get(0).performClick();
		Fixture.idle();
		assertEquals("20.5", dev.get("air.temp"));
	}

	@Test
	public void pagerShowsTabsRunsDidAppearOnceAndJumps() throws Exception {
		Fixture.start();
		View root = ControllerHelper.top()._layout;
		ViewPager pager = Fixture.find(root, ViewPager.class).get(0);
		// Two pages and one tab strip; sys_page_load "1" on p1 shows that its didAppear ran when
		// the first page was shown at start.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, Fixture.find(root, SlidingTabLayout.class).size());
		assertEquals("1", cfg("pager.items.p1.sys_page_load").get(""));
		// lloc.eng 1 jumps the pager to page 1 and 0 brings it back to page 0.
		dev.set("lloc.eng", "1");
		ViewHelper.updateField(0, null);
		assertEquals(1, pager.getCurrentItem());
		dev.set("lloc.eng", "0");
		ViewHelper.updateField(0, null);
		assertEquals(0, pager.getCurrentItem());
		TreeNode tab = new TreeNode();
		// A sys_tabidx field in the node passed to updateField selects the page directly.
		tab.set("sys_tabidx", "1");
		creator("pager").updateField(tab);
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		// setScrollState is private in ViewPager, so it is called by reflection to imitate a drag:
		// state 1 is dragging and 0 is idle.
		Method state = ViewPager.class.getDeclaredMethod("setScrollState", int.class);
		state.setAccessible(true);
		state.invoke(pager, 1);
		state.invoke(pager, 0);
		// The main activity's menu view is shown when the pager comes to rest and hidden while it
		// is dragged.
		View menu = ConfigActivity._mainAct._root.findViewWithTag("menu");
		assertEquals(View.VISIBLE, menu.getVisibility());
		state.invoke(pager, 1);
		assertEquals(View.GONE, menu.getVisibility());
	}

	@Test
	public void pagerRunsDidAppearForThePageShownAndSharedIdPages() {
		cfg("pager.items.p1").erase("didAppear");
		// Without new_vid, p2 shares p1's view id; p2's didAppear still runs only once p2 is
		// shown, moving its sys_page_load from "0" to "1".
		cfg("pager.items.p2").erase("new_vid");
		cfg("pager.items.p2").set("didAppear", "actions.main.appear");
		Fixture.start();
		assertEquals("0", cfg("pager.items.p2.sys_page_load").get(""));
		Fixture.find(ControllerHelper.top()._layout, ViewPager.class).get(0).setCurrentItem(1);
		Fixture.idle();
		assertEquals("1", cfg("pager.items.p2.sys_page_load").get(""));
	}

	@Test
	public void pagerLeavesTheDragToANestedPager() throws Exception {
		TreeNode p1 = cfg("pager.items.p1");
		// p1 becomes a pager of two image pages, nesting one pager inside the outer one.
		p1.set("type", "pager");
		for (String q : new String[]{"q1", "q2"}) {
			p1.set("items." + q + ".type", "img");
			p1.set("items." + q + ".rect", "0,0,360,180");
			p1.set("items." + q + ".visibile.default", "1");
			p1.set("items." + q + ".image.default", "images/page2.png");
		}
		Fixture.start();
		List<ViewPager> pagers = Fixture.find(ControllerHelper.top()._layout, ViewPager.class);
		// canScroll is private in ViewPager; it answers whether a child under the point can scroll
		// by dx.
		Method can = ViewPager.class.getDeclaredMethod("canScroll", View.class, boolean.class, int.class, int.class, int.class);
		can.setAccessible(true);
		ViewPager outer = pagers.get(0);
		// A width above zero shows layout has run, so the centre point used below lies over the
		// nested pager.
		assertTrue(outer.getWidth() > 0);
		// True at the centre with dx -10 means the outer pager hands the drag to the nested one.
		assertTrue((Boolean) can.invoke(outer, outer, false, -10, outer.getWidth() / 2, outer.getHeight() / 2));
	}

	@Test
	public void versionLabelIsPlacedAtTheRight() {
		// Each mode gets a fresh start, so the label is rebuilt from the changed align config.
		for (String mode : new String[]{"right", "rightBottom"}) {
			cfg("ver.align").set("mode", mode);
			Fixture.start();
			TextView ver = Fixture.find(ControllerHelper.top()._layout, TextView.class).stream()
					.filter(t -> t.getText().toString().startsWith("V")).findFirst().get();
			assertEquals("V1.0.0", ver.getText().toString());
			android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) ver.getLayoutParams();
			// Both right-hand modes give a label that starts halfway across the screen and is half
			// the screen wide.
			assertEquals(ConfigActivity._width / 2, lp.leftMargin);
			assertEquals(ConfigActivity._width / 2, lp.width);
			assertFalse(ver.isClickable());
		}
	}
}
