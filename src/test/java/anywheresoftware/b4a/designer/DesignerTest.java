/*
 * Robolectric tests that drive the designer end to end. Each test launches Designer through
 * DesignerHost, connects a real TCP socket or a shadow Bluetooth socket to ConnectorService, and
 * plays the IDE with Ide, sending commands and asserting on the resulting views and on the bytes
 * sent back. The designer handles commands off the main thread and posts work to the main looper,
 * so assertions wait through ide.await or the blocking reads, which keep stepping the host.
 * freshProcess resets statics that would otherwise carry over between tests in one JVM.
 */
package anywheresoftware.b4a.designer;

import static anywheresoftware.b4a.designer.Ide.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import anywheresoftware.b4a.BALayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DesignerTest {
	/**
	 * View types are sent as Android class names.
	 */
	static final String PANEL = "android.widget.FrameLayout", BUTTON = "android.widget.Button", LABEL = "android.widget.TextView";
	static final String UUID = "00001101-0000-1000-8000-00805f9b34fb";
	final DesignerHost host = new DesignerHost();
	Ide ide;
	Socket socket;

	@Before
	public void freshProcess() throws Exception {
		// firstTime and theme are private statics of Designer. Reflection resets them to true and
		// 0 before each test.
		for (String name : new String[] {"firstTime", "theme"}) {
			Field f = Designer.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, name.equals("firstTime") ? (Object) true : (Object) 0);
		}
		Designer.forcedOrientation = 0;
		// Clears any default handler so each test starts without one. startListensOverTcp installs
		// its own afterwards, before launching.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@After
	public void stop() throws Exception {
		// The socket is closed first so the reader ends; destroying the service then frees the
		// port for the next test.
		if (socket != null)
			socket.close();
		if (host.service != null)
			host.service.destroy();
	}

	void start(Intent intent) throws Exception {
		host.launch(intent);
		// launch's first step runs onStartCommand, which binds the port synchronously, so the
		// connect cannot come too early.
		socket = new Socket("127.0.0.1", ConnectorService.PORT);
		ide = new Ide(host, socket.getInputStream(), socket.getOutputStream());
		// Waits until accept has returned and the Connector is published.
		ide.await(() -> ConnectorService.connector != null);
	}
	void start() throws Exception {
		start(new Intent(Intent.ACTION_MAIN));
	}
	Designer designer() {
		return host.activity.get();
	}
	DesignerView<?> view(String name) {
		return designer().dvm.viewsMap.get(name);
	}
	BALayout.LayoutParams lp(String name) {
		return view(name).layoutParams;
	}

	/**
	 * One variant's placement. With both anchors 0, left and top are used as given.
	 */
	static Map<String, Object> place(int left, int top, int width, int height, int hanchor, int vanchor) {
		return map("left", left, "top", top, "width", width, "height", height, "hanchor", hanchor, "vanchor", vanchor);
	}
	/**
	 * Both variants get the same placement. The more pairs are added last, so they override
	 * earlier keys such as variant0.
	 */
	static Map<String, Object> view(String name, String type, String parent, int left, int top, int width, int height, Object... more) {
		Map<String, Object> v = map("name", name, "type", type, "parent", parent,
				"variant0", place(left, top, width, height, 0, 0), "variant1", place(left, top, width, height, 0, 0));
		v.putAll(map(more));
		return v;
	}
	/**
	 * Kids are keyed "0", "1" and so on in order under ":kids". The root is named Activity and has
	 * an all-zero placement.
	 */
	static Map<String, Object> root(Map<String, Object>... kids) {
		Map<String, Object> k = map();
		for (int i = 0; i < kids.length; i++)
			k.put(String.valueOf(i), kids[i]);
		return map("name", "Activity", "variant0", place(0, 0, 0, 0, 0, 0), "variant1", place(0, 0, 0, 0, 0, 0), ":kids", k);
	}
	/** A panel p1 holding a button b1, and a label l1 beside it. */
	static Map<String, Object> standard() {
		return root(view("p1", PANEL, "Activity", 10, 10, 200, 200, "color", Color.GREEN,
				":kids", map("0", view("b1", BUTTON, "p1", 5, 5, 60, 40, "color", Color.RED))),
				view("l1", LABEL, "Activity", 10, 250, 100, 30, "color", Color.BLUE, "text", "label"));
	}
	/** Sends the layout and reads SEND_DEVICE_DETAILS. */
	void show(Map<String, Object> root) throws Exception {
		// Variant 0, no script mode, no cache, an empty selection name and no files.
		ide.layout(0, false, false, root, "").send();
		assertEquals(13, ide.readByte());
		// The five ints after the reply byte are not checked here.
		for (int i = 0; i < 5; i++)
			ide.readInt();
	}
	void touch(View v, int action, int x, int y) {
		// Both downTime and eventTime are 0. The step afterwards lets anything the touch posted
		// run.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		host.step();
	}
	/**
	 * An update is command 7, a count, then key/value pairs, where name has a string value and
	 * every other key an int.
	 */
	HashMap<String, Object> readUpdate() throws Exception {
		assertEquals(7, ide.readByte());
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int n = ide.readInt(); n > 0; n--) {
			String key = ide.readString();
			map.put(key, key.equals("name") ? ide.readString() : (Object) ide.readInt());
		}
		return map;
	}

	@Test
	public void startListensOverTcp() throws Exception {
		Throwable[] passedOn = new Throwable[1];
		// Installed before launch, so this is the handler the designer finds already in place.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn[0] = ex);
		start();
		// The designer's main layout must be the first child of the content view.
		assertSame(designer().dvm.mainLayout, ((ViewGroup) designer().findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(host.service.get().tcpServer.isBound());
		// An exception that no thread catches still reaches the handler that was there before.
		Thread failing = new Thread(() -> { throw new IllegalStateException(); });
		failing.start();
		failing.join();
		assertTrue(passedOn[0] instanceof IllegalStateException);
	}

	@Test
	public void startOverBluetooth() throws Exception {
		host.launch(new Intent().putExtra(Designer.BT_KEY, UUID));
		// deviceConnected simulates a remote device connecting to the shadow server. The Ide reads
		// the socket's output sink and writes into its input feeder.
		BluetoothSocket s = shadowOf(host.service.get().btServer)
				.deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		ide = new Ide(host, shadowOf(s).getOutputStreamSink(), shadowOf(s).getInputStreamFeeder());
		show(standard());
		assertEquals(200, lp("p1").width);
	}

	@Test
	public void showsWholeLayout() throws Exception {
		start();
		Map<String, Object> root = standard();
		// Digs out b1: p1 is child "0" of the root, and b1 is child "0" of p1.
		Map<String, Object> b1 = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) root.get(":kids")).get("0")).get(":kids")).get("0");
		// With hanchor 1, the 20 is the gap to p1's right edge, so left becomes 200 - 20 - 50 =
		// 130.
		b1.put("variant1", place(20, 30, 50, 40, 1, 0));
		// Shows variant 1 with script mode on and b1 selected.
		ide.layout(1, true, false, root, "b1").send();
		assertEquals(13, ide.readByte());
		// The first int is a float's bit pattern, expected to be 1.
		assertEquals(1f, Float.intBitsToFloat(ide.readInt()), 0);
		ide.readInt();
		ide.readInt();
		assertEquals(designer().dvm.mainLayout.getWidth(), ide.readInt());
		assertSame(view("p1"), view("b1").getParent());
		assertEquals(200 - 20 - 50, lp("b1").left);
		assertEquals(30, lp("b1").top);
		assertTrue(designer().dvm.getScriptMode());
		assertSame(view("b1"), designer().dvm.selectedView);
	}

	@Test
	public void asksForMissingFiles() throws Exception {
		start();
		designer().openFileOutput("here.png", 0).close();
		// here.png now exists in the files directory, so only gone.png should be requested.
		ide.layout(0, false, false, standard(), "", "here.png", "gone.png").send();
		// Missing files are asked for with byte 11, a count and the names. The reply 6 and the
		// device details follow.
		assertEquals(11, ide.readByte());
		assertEquals(1, ide.readInt());
		assertEquals("gone.png", ide.readString());
		assertEquals(6, ide.readByte());
		assertEquals(13, ide.readByte());
	}

	@Test
	public void showsLayoutWithStringCache() throws Exception {
		start();
		// With the cache, every string in the layout map goes as a table index, and the table
		// itself precedes the variants.
		ide.layout(0, false, true, standard(), "l1").send();
		assertEquals(13, ide.readByte());
		// Waits because the selection may be applied after the reply arrives.
		ide.await(() -> designer().dvm.selectedView == view("l1"));
		assertEquals("label", ((TextView) view("l1").owned).getText().toString());
		assertSame(view("p1"), view("b1").getParent());
	}

	@Test
	public void changesOneView() throws Exception {
		start();
		show(standard());
		// Command 4 carries one view's full map. b2 is new, while l1 already exists and moves into
		// p1.
		ide.b(4).map(view("b2", BUTTON, "p1", 1, 2, 30, 30), null).send();
		ide.b(4).map(view("l1", LABEL, "p1", 5, 60, 80, 20), null).send();
		ide.await(() -> view("b2") != null && view("l1").getParent() == view("p1"));
		assertEquals(2, lp("b2").top);
		assertSame(view("p1"), view("l1").owned.getParent());
		assertEquals(80, lp("l1").width);
	}

	@Test
	public void anchorsFollowTheParentSize() throws Exception {
		start();
		show(root(view("p1", PANEL, "Activity", 0, 0, 200, 200, ":kids", map("0",
				view("r1", BUTTON, "p1", 20, 10, 50, 30, "variant0", place(20, 10, 50, 30, 1, 2))))));
		// hanchor 1 turns the left value 20 into the gap to the right edge: 200 - 20 - 50 = 130.
		// vanchor 2 keeps top 10 and turns the height value 30 into the gap to the bottom: 200 -
		// 30 - 10 = 160.
		assertEquals(200 - 20 - 50, lp("r1").left);
		assertEquals(200 - 30 - 10, lp("r1").height);
		// Resizing p1 to 300 by 250 applies r1's anchors again: left becomes 230 and height 210.
		ide.b(4).map(view("p1", PANEL, "Activity", 0, 0, 300, 250), null).send();
		ide.await(() -> lp("p1").width == 300);
		assertEquals(300 - 20 - 50, lp("r1").left);
		assertEquals(250 - 30 - 10, lp("r1").height);
	}

	@Test
	public void selectsFromTheIdeWithoutEcho() throws Exception {
		start();
		show(standard());
		ide.b(2).s("l1").send();
		ide.await(() -> designer().dvm.selectedView == view("l1"));
		// The IDE's own selection is not echoed back, so once it takes effect no bytes are waiting
		// on the socket.
		assertEquals(0, ide.in.available());
	}

	@Test
	public void movesToFrontAndBack() throws Exception {
		start();
		show(standard());
		ViewGroup main = designer().dvm.mainLayout;
		// Each top-level view takes two slots in main, with its owned widget just below its
		// DesignerView. With p1 and l1, the front is index 3 and the back index 1, with owned
		// widgets at 2 and 0.
		ide.b(8).s("p1").send();
		ide.await(() -> main.getChildAt(3) == view("p1"));
		assertSame(view("p1").owned, main.getChildAt(2));
		ide.b(15).s("p1").send();
		ide.await(() -> main.getChildAt(1) == view("p1"));
		assertSame(view("p1").owned, main.getChildAt(0));
		// An unknown view name is answered with the single byte 6.
		ide.b(8).s("nothing").send();
		assertEquals(6, ide.readByte());
	}

	@Test
	public void receivesFileUsableAsImage() throws Exception {
		start();
		show(standard());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// A file transfer is a name, a length, then exactly that many raw bytes.
		ide.b(9).s("pic.png").i(png.size()).bytes(png.toByteArray()).send();
		File file = new File(designer().getFilesDir(), "pic.png");
		ide.await(() -> file.length() == png.size());
		// The image is named with different case than the saved file and still becomes a bitmap
		// background.
		ide.b(17).map(map("l1", map("image", "Pic.png")), null).send();
		ide.await(() -> view("l1").owned.getBackground() instanceof BitmapDrawable);
		// A transfer that ends early leaves no partial file.
		ide.b(9).s("cut.png").i(png.size()).bytes(new byte[3]).send();
		// Shutting down output makes the designer's read hit end of stream after 3 of the promised
		// bytes, which also ends the connection.
		socket.shutdownOutput();
		ide.await(() -> ConnectorService.connector == null);
		assertFalse(new File(designer().getFilesDir(), "cut.png").exists());
	}

	@Test
	public void renamesView() throws Exception {
		start();
		show(standard());
		DesignerView<?> b1 = view("b1");
		// Renames b1 to ok, then selects ok in the same send. Once the old DesignerView is
		// selected under its new name, the key b1 is gone.
		ide.b(10).s("b1").s("ok").b(2).s("ok").send();
		ide.await(() -> designer().dvm.selectedView == b1);
		assertNull(view("b1"));
	}

	@Test
	public void dragSnapsToTheGridSet() throws Exception {
		start();
		show(standard());
		ide.b(12).i(25).send();
		ide.await(() -> DesignerViewsManager.grid == 25);
		View b1 = view("b1");
		touch(b1, MotionEvent.ACTION_DOWN, 30, 20);
		// A 37-pixel drag from left 5 would give 42; with a grid of 25 it snaps down to 25.
		touch(b1, MotionEvent.ACTION_MOVE, 30 + 37, 20);
		assertEquals(25, lp("b1").left);
	}

	@Test
	public void deletesView() throws Exception {
		start();
		show(standard());
		ide.b(14).s("b1").send();
		ide.await(() -> view("b1") == null);
		assertEquals(0, view("p1").getChildCount());
		// The second delete names a view that no longer exists, so it is answered with 6.
		ide.b(14).s("b1").send();
		assertEquals(6, ide.readByte());
	}

	@Test
	public void scriptModeLocksViews() throws Exception {
		start();
		show(standard());
		// Command 16 with 1 turns script mode on. The banner is then main's last child.
		ide.b(16).i(1).send();
		ide.await(() -> designer().dvm.getScriptMode());
		TextView banner = (TextView) designer().dvm.mainLayout.getChildAt(designer().dvm.mainLayout.getChildCount() - 1);
		assertEquals("Script Mode - Views are locked", banner.getText().toString());
		touch(view("b1"), MotionEvent.ACTION_DOWN, 30, 20);
		// In script mode the drag leaves b1's left at its original 5.
		touch(view("b1"), MotionEvent.ACTION_MOVE, 80, 20);
		assertEquals(5, lp("b1").left);
	}

	@Test
	public void appliesDesignerScriptResultsPastMissingViews() throws Exception {
		start();
		show(standard());
		// Script results arrive as strings. ghost has no view and is skipped without stopping the
		// changes to l1.
		ide.b(17).map(map("b1", map("left", "33", "top", "34", "width", "35", "height", "36"), "ghost", map("left", "1"),
				"l1", map("text", "new", "textsize", "20", "visible", "false")), null).send();
		ide.await(() -> designer().dvm.getScriptMode());
		assertEquals(Arrays.asList(33, 34, 35, 36), Arrays.asList(lp("b1").left, lp("b1").top, lp("b1").width, lp("b1").height));
		TextView l1 = (TextView) view("l1").owned;
		assertEquals("new", l1.getText().toString());
		assertEquals(20, l1.getTextSize(), 0);
		assertEquals(View.GONE, l1.getVisibility());
		assertTrue(designer().dvm.getScriptMode());
	}

	@Test
	public void setOrientationRestartsDesigner() throws Exception {
		start();
		Designer first = designer();
		// Command 50 takes three ints. The designer acknowledges with 50 and is replaced by a new
		// Designer with fullScreen on and no title.
		ide.b(50).i(1).i(1).i(0).send();
		assertEquals(50, ide.readByte());
		// readByte's awaiting steps already swapped in the new instance, so designer() now returns
		// it.
		assertTrue(first.isDestroyed());
		assertTrue(designer().fullScreen);
		assertFalse(designer().includeTitle);
	}

	@Test
	public void sendsScreenshot() throws Exception {
		start();
		show(standard());
		int[] at = new int[2];
		view("p1").getLocationInWindow(at);
		// The screenshot reply is 51, the JPEG length, 51 again, then the bytes.
		ide.b(51).send();
		assertEquals(51, ide.readByte());
		int size = ide.readInt();
		assertEquals(51, ide.readByte());
		byte[] jpeg = new byte[size];
		ide.in.readFully(jpeg);
		// A point 100 pixels inside p1 must show the green of its background.
		int pixel = BitmapFactory.decodeByteArray(jpeg, 0, size).getPixel(at[0] + 100, at[1] + 100);
		assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 50);
		assertTrue(designer().dvm.viewsMap.isEmpty());
	}

	@Test
	public void deletesAllFiles() throws Exception {
		start();
		designer().openFileOutput("a.png", 0).close();
		ide.b(52).send();
		ide.await(() -> designer().fileList().length == 0);
	}

	@Test
	public void dragAndResizeByTouch() throws Exception {
		start();
		show(standard());
		View b1 = view("b1");
		touch(b1, MotionEvent.ACTION_DOWN, 30, 20);
		touch(b1, MotionEvent.ACTION_MOVE, 30 + 37, 20);
		touch(b1, MotionEvent.ACTION_UP, 30 + 37, 20);
		// Release reports the selection first, as command 2 with the name, and then the update.
		assertEquals(2, ide.readByte());
		assertEquals("b1", ide.readString());
		assertEquals(40, readUpdate().get("left"));
		// the bottom right corner, dragged past the minimum size
		touch(b1, MotionEvent.ACTION_DOWN, 55, 35);
		touch(b1, MotionEvent.ACTION_MOVE, 10, 10);
		touch(b1, MotionEvent.ACTION_UP, 10, 10);
		HashMap<String, Object> update = readUpdate();
		// The size is expected to clamp at 30 by 30, with left 40 and top 0.
		assertEquals(Arrays.asList(30, 30, 40, 0), Arrays.asList(update.get("width"), update.get("height"), update.get("left"), update.get("top")));
	}

	@Test
	public void nudgesWithDpad() throws Exception {
		start();
		show(standard());
		ide.b(2).s("b1").send();
		ide.await(() -> designer().dvm.selectedView == view("b1"));
		// Pressing right on the D-pad moves the selected b1 one pixel, from 5 to 6, and the update
		// is sent right away.
		designer().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(6, readUpdate().get("left"));
	}

	@Test
	public void menuPicksTheme() throws Exception {
		// Starts with the includeTitle extra set to false.
		start(new Intent().putExtra("anywheresoftware.b4a.designer.includeTitle", false));
		// without an action bar, Back opens the menu instead of leaving
		designer().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		designer().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(designer().isFinishing());
		RoboMenu menu = new RoboMenu(designer());
		// The options menu is built on a RoboMenu and its Material item is clicked. The following
		// step swaps in any Designer started in its place.
		designer().onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals("Material"))
				((RoboMenuItem) menu.getItem(i)).click();
		host.step();
		assertEquals(android.R.style.Theme_Material, designer().getThemeResId());
		assertFalse(designer().includeTitle);
	}

	@Test
	public void newIntentSwitchesToBluetoothOrLeavesForCloud() throws Exception {
		start();
		// onStartCommand listens only on a service's first start, so btServer can be set only if
		// the designer stopped the TCP service and the host built a new one.
		host.activity.newIntent(new Intent().putExtra(Designer.BT_KEY, UUID));
		host.step();
		assertTrue(host.service.get().btServer != null);
		// The cloud extra finishes Designer and requests that the service stop.
		host.activity.newIntent(new Intent().putExtra("cloud", true));
		assertTrue(designer().isFinishing());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null);
	}

	@Test
	public void cloudModeEndsItself() throws Exception {
		Designer.forcedOrientation = 1;
		start(new Intent().putExtra("cloud", true));
		assertEquals("Designer - Cloud:1", designer().getTitle().toString());
		assertEquals(1, designer().getRequestedOrientation());
		// In cloud mode the layout's script-mode flag of true is not applied, and a move for an
		// unknown view still gets 6.
		ide.layout(0, true, false, standard(), null).b(8).s("nothing").send();
		assertEquals(6, ide.readByte());
		assertFalse(designer().dvm.getScriptMode());
		assertEquals(200, lp("p1").height);
		// 3599 seconds of idle time do not finish Designer; the next scheduled task, the cloud
		// timeout, does.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3599));
		assertFalse(designer().isFinishing());
		shadowOf(Looper.getMainLooper()).runToNextTask();
		assertTrue(designer().isFinishing());
	}

	@Test
	public void keepsScreenOnWhileShown() throws Exception {
		start();
		// The wake lock is held while Designer is resumed and released on pause.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		host.activity.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void missingFilesSkipEmptyNamesAndKeepOrder() throws Exception {
		start();
		designer().openFileOutput("b", 0).close();
		// null and empty names are skipped and b exists locally. Order and duplicates are kept,
		// which gives c, a, c.
		assertEquals(Arrays.asList("c", "a", "c"), FileHandler.checkMissingFiles(designer(), new String[] {"c", null, "", "b", "a", "c"}));
	}
}
