/*
 * Hosts the on-device designer screen: a root DesignerView over an empty BALayout is built, handed
 * to a DesignerViewsManager, and a ConnectorService is started over Bluetooth when the intent
 * carries BT_KEY, otherwise in wifi mode. Static fields (firstTime, cloud, forcedOrientation,
 * theme, wakeLock) outlive each instance, because theme changes, transport changes and some
 * orientation changes finish this activity and start a fresh one through restartActivity. The
 * theme picked from the options menu is stored statically and applied at the start of the next
 * onCreate. The wake lock is acquired in onResume and released in onPause. Cloud mode dims the
 * screen, forces the orientation and schedules a process exit.
 */
package anywheresoftware.b4a.designer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.ConnectorUtils;
import anywheresoftware.b4a.objects.ViewWrapper;

import java.util.HashMap;
import java.util.Random;

/**The main class that deals mostly with the general activity. */
public class Designer extends Activity{
	/**
	 * Set by restartActivity so that onPause of the finishing instance leaves running the
	 * ConnectorService that the next instance keeps using.
	 */
	private boolean dontDestroyService = false;
	private static final String CLOUD_KEY = "cloud";
	public static final String BT_KEY = "bt_uuid";
	public static final String ORIENTATION_KEY = "orientation";
	public static final String TAG = "b4a-designer";
	public DesignerViewsManager dvm;
	public boolean includeTitle = true;
	public boolean fullScreen = false;
	/**
	 * True only until the first onCreate in the process has run its one-time setup.
	 */
	private static boolean firstTime = true;
	public static boolean cloud = false;
	public static int forcedOrientation = 0;
	private String uuid;
	private boolean restartAlreadyRequested = false;
	/**
	 * True when the connector was started without BT_KEY; onNewIntent compares it with the new
	 * intent to detect a transport change.
	 */
	private boolean wifiMode = true;
	private static PowerManager.WakeLock wakeLock;
	private static final int oldTheme = android.R.style.Theme;
	/**
	 * Zero means keep the manifest theme; MenuListener sets it just before a restart.
	 */
	private static int theme;
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Uncaught exceptions on any thread are logged, then handed to the previous default
        // handler. Set once per process, so that restarts don't chain it.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (firstTime)
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Log.w(TAG, "uncaughtException");
				Log.w(TAG, ex);
				if (previous != null)
					previous.uncaughtException(thread, ex);
			}
		});
        Log.w(TAG, "onCreate");
        // The theme has to be set before super.onCreate and setContentView for it to take effect.
        if (theme != 0)
        	setTheme(theme);
		super.onCreate(savedInstanceState);
		if (firstTime) {
			// Files received in an earlier run are removed once per process, before any new ones
			// arrive.
			FileHandler.deleteFiles(this);
			cloud = getIntent().hasExtra(CLOUD_KEY);
			if (cloud) {
				Random r = new Random();
				final Handler h = new Handler();
				// The delay is 1000 * (3600 + 0..3599) ms, so the cloud instance stops its service
				// and exits between one and two hours after start.
				h.postDelayed(new Runnable() { 
					public void run() { 
						stopService(new Intent(Designer.this, ConnectorService.class));
						finish();
						// The exit is delayed one more second after finish and stopService.
						h.postDelayed(new Exit(), 1000); 
					} 
				}, 1000 * (3600 +r.nextInt(3600))); 
			}
			firstTime = false;
			// Created once and kept static, so every later instance acquires and releases the same
			// lock.
			wakeLock = ((PowerManager)this.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "B4A-Designer");
		}
		if (cloud) {
			setTitle("Designer - Cloud:1");
			setRequestedOrientation(forcedOrientation);	
			Log.w(TAG, "requestedOrientetion = " + getRequestedOrientation() + ", " + forcedOrientation);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = 0.1f;
			getWindow().setAttributes(lp);
		}
		
		BA.applicationContext = getApplication();
		float deviceScale = getApplicationContext().getResources().getDisplayMetrics().density;
		BALayout.setDeviceScale(deviceScale);
		// The empty BALayout only serves as the owned view of the root; addToLayout with itself as
		// the group adds nothing and just marks it as main.
		BALayout dummy = new BALayout(this);
		dummy.setLayoutParams(new BALayout.LayoutParams(0, 0, 0, 0));
		@SuppressWarnings("unchecked")
		final DesignerView<ViewGroup> main = new DesignerView<ViewGroup>(dummy, "Activity");
		main.setTag(new HashMap<String, ViewWrapper<?>>());
		ViewWrapper.getDefault(main, "background", main.getBackground());
		// The no-title feature must be requested before setContentView, which is why both window
		// flags come first.
		if (getIntent().getBooleanExtra("anywheresoftware.b4a.designer.includeTitle", true) == false) {
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			includeTitle = false;
		}
		if (getIntent().getBooleanExtra("anywheresoftware.b4a.designer.fullScreen", false)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			fullScreen = true;
		}
		setContentView(main);
		// DesignerView.setDeviceScale sets the static handle and minimum sizes used by the touch
		// handling.
		dvm = new DesignerViewsManager(main, deviceScale);
		DesignerView.setDeviceScale(deviceScale);
		main.addToLayout(main, dvm);

		startConnector();
		if (Build.VERSION.SDK_INT >= 11) {
			try {
				// Invoked by reflection; any failure only prints the stack trace.
				Activity.class.getMethod("invalidateOptionsMenu").invoke(this);
			} catch (Exception e) {
				e.printStackTrace();
			} 
			// Without a title bar or with the old theme there is no visible menu button, so the
			// Back key takes that role (see onKeyDown).
			if (theme == oldTheme || includeTitle == false) {
				if (Build.VERSION.SDK_INT < 14)
					Toast.makeText(this, "Press on Back key to switch to the default theme", Toast.LENGTH_LONG).show();
				else 
					Toast.makeText(this, "Press on Back key to open menu.", Toast.LENGTH_LONG).show();
				}
		}
		Log.w(TAG, "Intent includes ORIENTATION_KEY ? " + getIntent().hasExtra(ORIENTATION_KEY));
		if (savedInstanceState != null) {
			savedInstanceState.clear();
		}
		// A restart triggered by an orientation change carries ORIENTATION_KEY; the
		// SET_ORIENTATION message is posted so it goes out after onCreate returns.
		if (getIntent().hasExtra(ORIENTATION_KEY)) {
			final Handler h = new Handler();
			h.post( new Runnable() {
				public void run() {
					ConnectorUtils.startMessage(DesignerViewsManager.SET_ORIENTATION);
					ConnectorUtils.sendMessage(ConnectorService.connector);
				}
			});
		}
	}

	/**
	 * A cloud intent reaching a non-cloud instance stops the service and exits. A transport change
	 * restarts with the new transport: wifiMode true and an intent with BT_KEY gives true == true,
	 * so it restarts.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Log.w(TAG, "********* onNewIntent: " + intent);
		setIntent(intent);
		if (cloud == false) {
			if (intent.hasExtra(CLOUD_KEY)) {
				stopService(new Intent(this, ConnectorService.class));
				finish();
				new Handler().postDelayed(new Exit(), 1000);
			} else if (wifiMode == intent.hasExtra(BT_KEY)) {
				uuid = intent.getStringExtra(BT_KEY);
				Intent i = new Intent(this, Designer.class);
				i.putExtra("anywheresoftware.b4a.designer.includeTitle", includeTitle);
				i.putExtra("anywheresoftware.b4a.designer.fullScreen", fullScreen);
				stopService(new Intent(this, ConnectorService.class));
				restartActivity(i);
			}
		}
	}
	/**
	 * Chooses the connector's transport from the start intent and records it in uuid and wifiMode.
	 */
	private void startConnector() {
		Intent i = new Intent(this, ConnectorService.class);
		Intent startIntent = getIntent();
		if (startIntent.hasExtra(BT_KEY)) {
			uuid = startIntent.getStringExtra(BT_KEY);
			i.putExtra(BT_KEY, uuid);
			wifiMode = false;
			BluetoothAdapter.getDefaultAdapter();
		}
		else
			wifiMode = true;
		startService(i);
	}
	/**
	 * Only the first request counts; later calls on this instance are logged and ignored. The
	 * Bluetooth uuid is carried into the next instance.
	 */
	public void restartActivity (Intent i) {
		Log.w(TAG, "restartActivity");
		if (restartAlreadyRequested) {
			Log.w(TAG, "Designer: restartAlreadyRequested, ignoring.");
		} else {
			if (uuid != null)
				i.putExtra(BT_KEY, uuid);
			restartAlreadyRequested = true;
			Log.w(TAG, "restart activity: " + hashCode());
			dontDestroyService = true;
			// In cloud mode, a changed orientation extra only changes the requested orientation
			// and the current intent, then returns without finishing; the default -10 is never
			// read, since hasExtra is checked first.
			if (cloud && i.hasExtra(ORIENTATION_KEY)) {
				int o = i.getIntExtra(ORIENTATION_KEY, -10);
				if (o != forcedOrientation) {
					setRequestedOrientation(o);
					forcedOrientation = o;
					Log.w(TAG, "changing orientation");
					setIntent(i);
					return;
				}
			}
			finish();
			startActivity(i);
		}
	}

	/**
	 * Theme items are offered only on API 11+ outside cloud mode. Framework styles that
	 * getIdentifier cannot resolve return 0 and are left out; "Default" carries 0, so the next
	 * onCreate skips setTheme.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (Build.VERSION.SDK_INT >= 11 && cloud == false){
			createMenu("Default", 0, menu);
			if(Build.VERSION.SDK_INT >= 14){
				for (String res : new String[]{"Holo.Light", "Holo.Light.DarkActionBar", 
						"Material.Light.DarkActionBar", "Material.Light", "Material"}) {
					int resId = getResources().getIdentifier("android:style/Theme." + res, "style", "anywheresoftware.b4a.designer");
					if (resId != 0)
						createMenu(res, resId, menu);
				}	
			}
			createMenu("Theme (old)", oldTheme, menu);
			return true;
		} 
		return false;
	}
	private void createMenu(String title, int theme, Menu menu) {
		MenuItem mi = menu.add(title);
		mi.setOnMenuItemClickListener(new MenuListener(theme));
	}
	/**
	 * Each item carries its theme id; a click stores it in the static field and restarts with the
	 * same title and fullscreen extras.
	 */
	private class MenuListener implements android.view.MenuItem.OnMenuItemClickListener {
		public MenuListener(int theme) {
			this.theme = theme;
		}
		private int theme;
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			Designer.theme = theme;
			Intent i = new Intent(Designer.this, Designer.class);
			i.putExtra("anywheresoftware.b4a.designer.includeTitle", includeTitle);
			i.putExtra("anywheresoftware.b4a.designer.fullScreen", fullScreen);
			restartActivity(i);
			return true;
		}
		
	}
	/**
	 * On API 11+ with the old theme or no title bar, Back opens the menu (API 14+) or restarts
	 * straight into the default theme. Every other key first goes to the selected view, which
	 * moves it one pixel on D-pad keys.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((theme != oldTheme && includeTitle) || Build.VERSION.SDK_INT < 11 || keyCode != KeyEvent.KEYCODE_BACK) {
			if (dvm.selectedView != null) {
				dvm.selectedView.handleDpadPress(keyCode);
			}
			return super.onKeyDown(keyCode, event);
		} else {
			if (Build.VERSION.SDK_INT >= 14)
				openOptionsMenu();
			else
				new MenuListener(0).onMenuItemClick(null);
			return true;
		}

	}
	/**
	 * The service is stopped only when the activity is really finishing and not being replaced by
	 * restartActivity. The release pairs with the acquire in onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.w(TAG, "onPause: " + (isFinishing() && !dontDestroyService));
		if (isFinishing() && !dontDestroyService)
			stopService(new Intent(this, ConnectorService.class));
		wakeLock.release();
	}
	@Override
	public void onResume() {
		super.onResume();
		wakeLock.acquire();
	}
	/**
	 * Ends the whole process, static state included.
	 */
	private static class Exit implements Runnable {
		public void run() {
			System.exit(0);
		}
	}

}
