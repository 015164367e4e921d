/*
 * Mirrors on the device a layout that is being edited remotely. MyMessageHandler decodes each
 * incoming message, and every change to views is posted to a shared main-thread Handler. viewsMap
 * links each layout name to its DesignerView, which wraps an "owned" view; SetProperties builds or
 * updates these views from property maps through DynamicBuilder. A full-layout message clears the
 * map, registers the main layout again under "Activity", then posts one SetProperties per node,
 * each parent before its children. Selection changes, property updates, device details,
 * missing-file requests and JPEG screenshots go back through ConnectorUtils' startMessage, write
 * calls and sendMessage, in that order.
 */
package anywheresoftware.b4a.designer;

import static anywheresoftware.b4a.ConnectorUtils.readInt;
import static anywheresoftware.b4a.ConnectorUtils.readMap;
import static anywheresoftware.b4a.ConnectorUtils.readString;
import static anywheresoftware.b4a.ConnectorUtils.sendMessage;
import static anywheresoftware.b4a.ConnectorUtils.startMessage;
import static anywheresoftware.b4a.ConnectorUtils.writeFloat;
import static anywheresoftware.b4a.ConnectorUtils.writeInt;
import static anywheresoftware.b4a.ConnectorUtils.writeString;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.BALayout.LayoutParams;
import anywheresoftware.b4a.ConnectorUtils;
import anywheresoftware.b4a.DynamicBuilder;
import anywheresoftware.b4a.objects.SpinnerWrapper.B4ASpinner;
import anywheresoftware.b4a.objects.TextViewWrapper;
import anywheresoftware.b4a.objects.ViewWrapper;
import anywheresoftware.b4a.objects.streams.File;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DesignerViewsManager {
	public static final String TAG = "b4a-designer";

	/**
	 * Values of the first byte of a message; handleIncomingData dispatches on them and the sending
	 * methods start their messages with them, so both sides must agree on each value.
	 */
	private static final byte SELECTEDITEM = 2;
	private static final byte SETPROPERTIES = 4;
	private static final byte SEND_ALL_LAYOUT = 5;
	public static final byte REQUEST_ALL_LAYOUT = 6;
	private static final byte DESIGNERVIEW_UPDATED = 7;
	private static final byte MOVE_TO_FRONT = 8;
	private static final byte MOVE_TO_BACK = 15;
	private static final byte SAVE_FILE = 9;
	private static final byte CHANGE_NAME = 10;
	private static final byte DEVICE_WANT_FILES = 11;
	private static final byte SET_GRID = 12;
	private static final byte SEND_DEVICE_DETAILS = 13;
	private static final byte DELETE_VIEW = 14;
	public static final byte DELETE_ALL_FILES = 52;
	private static final byte SCRIPT_MODE = 16;
	private static final byte DYNAMIC_TABLE = 17;
	public static final byte SEND_ALL_LAYOUT_WITH_CACHE = 18;
	public static final byte SET_ORIENTATION = 50;
	public static final byte TAKE_SCREENSHOT = 51;
	/**
	 * Shared by all instances: the constructor sets it to 10 units scaled by deviceScale (20 when
	 * deviceScale is 2), and a SET_GRID message replaces it with the received value times
	 * deviceScale.
	 */
	public static float grid;
	boolean scriptMode;

	/**
	 * A no-argument Handler binds to the looper of the thread that first loads this class; all
	 * view work below is posted here instead of running inside handleIncomingData.
	 */
	final static Handler handler = new Handler();
	public float deviceScale;


	/**
	 * Keyed by layout name, with the main layout always under "Activity"; cleared on each full
	 * layout and after each screenshot.
	 */
	HashMap<String, DesignerView<?>> viewsMap = new HashMap<String, DesignerView<?>>();

	public DesignerView<?> selectedView;
	public DesignerView<?>mainLayout;
	public Connector connector;
	public MyMessageHandler incomingMessageHandler;
	
	private TextView screenLocked;

	/**
	 * Looked up only on API 21 and later and null below it; SetProperties copies elevation only
	 * when setElevation is non-null.
	 */
	static Method getElevation;
	static Method setElevation;
    String currentVariant;
    /**
     * One cached screenshot bitmap per Designer.forcedOrientation value, so that value must be 0
     * or 1.
     */
    static Bitmap [] mutableBitmaps = new Bitmap[2];
    private Matrix deviceScaleMatrix;
	/**
	 * Also sets the global BA.density and registers the message handler through a WeakReference,
	 * so this manager must stay referenced elsewhere for messages to keep arriving.
	 */
	public DesignerViewsManager(DesignerView<ViewGroup> mainLayout, float deviceScale) {
		this.mainLayout = mainLayout;
		this.deviceScale = deviceScale;
		BA.density = deviceScale;
		grid = 10 * deviceScale;
		incomingMessageHandler = new MyMessageHandler(this);
		ConnectorService.mh = new WeakReference<Connector.MessageHandler>(incomingMessageHandler);
		screenLocked = new TextView(mainLayout.getContext());
		screenLocked.setText("Script Mode - Views are locked");
		screenLocked.setBackgroundColor(Color.argb(100, 0, 0, 0));
		screenLocked.setTextColor(Color.WHITE);
		addMainLayout();
		if (Build.VERSION.SDK_INT >= 21) {
			try {
				getElevation = View.class.getDeclaredMethod("getElevation");
				setElevation = View.class.getDeclaredMethod("setElevation", float.class);
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}		
	}

	final void addMainLayout() {
		viewsMap.put("Activity", mainLayout);
	}

	/**
	 * Has no effect in cloud mode. The indexOfChild check adds the banner only once, because
	 * adding a view that already has a parent would throw.
	 */
	public void setScriptMode(boolean value) {
		if (Designer.cloud)
			return;
		scriptMode = value;
		if (value) {
			// The banner sits at the top left and is 30 units high, scaled by deviceScale.
			if (mainLayout.indexOfChild(screenLocked) == -1)
				mainLayout
				.addView(screenLocked, new LayoutParams(0, 0, -1, (int)(30 * deviceScale)));
		}
		else
			mainLayout.removeView(screenLocked);
	}
	public boolean getScriptMode() {
		return scriptMode;
	}

	/**
	 * Does nothing when dv is already selected. fromOutside is true when the remote side chose the
	 * item, so the choice is not echoed back to it; a null selection is sent as "_null".
	 */
	public void select(DesignerView<?> dv, boolean fromOutside) {
		if (selectedView != dv) {
			if (selectedView != null) {
				selectedView.unSelectMe();
				selectedView.refresh();
			}
			selectedView = dv;
			if (fromOutside == false) {
				startMessage(SELECTEDITEM);
				writeString(dv == null ? "_null" : dv.name);
				sendMessage(ConnectorService.connector);
			}
			if (dv != null) {
				dv.selectMe();
				dv.invalidate();
			}
		}
	}
	public void requestRelayout() {
		Log.w(TAG, "requesting relayout.");
		startMessage(REQUEST_ALL_LAYOUT);
		sendMessage(ConnectorService.connector);
	}

	/**
	 * Each entry is written as its key, then a string for "name" and an int for every other key,
	 * so any other value must be an Integer or the cast fails.
	 */
	public void afterDesignerViewUpdate(DesignerView<?> dv) {
		Map<String, Object> props = dv.getProperties();

		startMessage(DESIGNERVIEW_UPDATED);
		writeInt(props.size());
		for (Map.Entry<String, Object> e : props.entrySet()) {
			writeString(e.getKey());
			if (e.getKey().equals("name"))
				writeString((String) e.getValue());
			else
				writeInt((Integer) e.getValue());
		}
		sendMessage(ConnectorService.connector);
	}


	/**
	 * Sends the density, the screen size in pixels, then mainLayout's current size, which is 0
	 * until it has been laid out.
	 */
	private void sendDeviceDetails() {
		startMessage(SEND_DEVICE_DETAILS);
		DisplayMetrics dm = mainLayout.getContext().getResources().getDisplayMetrics();
		writeFloat(dm.density);
		writeInt(dm.widthPixels);
		writeInt(dm.heightPixels);
		writeInt(mainLayout.getWidth());
		writeInt(mainLayout.getHeight());
		sendMessage(ConnectorService.connector);
	}

	static class MyMessageHandler implements Connector.MessageHandler {
		DesignerViewsManager parent;

		public MyMessageHandler(DesignerViewsManager parent) {
			super();
			this.parent = parent;
		}

		/**
		 * Every handler reads its whole payload from din here, in order, and posts only the view
		 * work that uses the decoded values. Unknown codes are ignored, and exceptions are
		 * printed, not rethrown, so one bad message does not stop later ones.
		 */
		@Override
		public void handleIncomingData(int firstByte, InputStream in) {
			DataInputStream din = new DataInputStream(in);
			try {
				if (firstByte == SETPROPERTIES) {
					setProperties(din);
				} else if (firstByte == SEND_ALL_LAYOUT) {
					getAllLayout(din, false);
				} else if (firstByte == SEND_ALL_LAYOUT_WITH_CACHE) {
					getAllLayout(din, true);
				} else if (firstByte == SELECTEDITEM) {
					selectItem(din);
				} else if (firstByte == MOVE_TO_FRONT) {
					moveToFrontOrBack(din, true);
				} else if (firstByte == MOVE_TO_BACK) {
					moveToFrontOrBack(din, false);
				} else if (firstByte == SAVE_FILE) {
					FileHandler.saveFile(parent.mainLayout.getContext(), din);
				}else if (firstByte == CHANGE_NAME) {
					changeName(din);
				}
				else if (firstByte == SET_GRID)
					setGrid(din);
				else if (firstByte == DELETE_VIEW)
					deleteView(din);
				else if (firstByte == SCRIPT_MODE)
					changeScriptMode(din);
				else if (firstByte == DYNAMIC_TABLE)
					dynamicTableArrived(din);
				else if (firstByte == SET_ORIENTATION)
					setOrientationAndFullscreen(din);
				else if (firstByte == TAKE_SCREENSHOT)
					takeScreenShot(din);
				else if (firstByte == DELETE_ALL_FILES) {
					deleteFiles();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * If oldName is not in the map, dv is null and the resulting exception is caught and
		 * printed by SafeRunnable.
		 */
		private void changeName(DataInputStream in) throws IOException {
			final String oldName = readString(in);
			final String newName = readString(in);

			handler.post(new SafeRunnable() {

				@Override
				void myRun() {
					DesignerView<?> dv = parent.viewsMap.get(oldName);
					dv.name = newName;
					parent.viewsMap.remove(oldName);
					parent.viewsMap.put(newName, dv);
					System.out.println("changeName: " + oldName + " > " + newName);
				}
			});
		}

		/**
		 * A name that is not in viewsMap is ignored. The selection is marked as coming from
		 * outside, so it is not sent back.
		 */
		private void selectItem(DataInputStream in) throws IOException {
			final String name = readString(in);
			handler.post(new SafeRunnable() {

				@Override
				void myRun() {
					DesignerView<?>dv = parent.viewsMap.get(name);
					if (dv != null) {
						parent.select(dv, true);
					}
				}
			});

		}

		/**
		 * Payload order: variant index, script flag, an optional string cache, the variant count,
		 * 12 bytes per variant whose first 4 of the current one hold the scale, then the layout
		 * map, the file list and, outside cloud mode, the selected name.
		 */
		private void getAllLayout(DataInputStream in, final boolean withCache) throws IOException, InterruptedException {
			
			final int currentVarIndex = readInt(in);
			final boolean scriptMode = (readInt(in) == 1);
            String[] cache = null;
            if (withCache) {
                cache = readStrings(in, readInt(in));
            }
			int numberOfVariants = readInt(in);
			in.skipBytes(currentVarIndex * 12); //skip variants data
			final float scale = Float.intBitsToFloat(readInt(in));
			// With 3 variants and index 1: 12 bytes skipped, 4 read, then (3-1-1)*12+8 = 20
			// skipped, which is the rest of variant 1 plus all of variant 2, for a total of 36 =
			// 3*12.
			in.skipBytes((numberOfVariants - 1 - currentVarIndex) * 12 + 8);//skip the remaining variants and 8 more bytes
			final String currentVariant = "variant" + currentVarIndex;
			Log.w(TAG, currentVariant);
			// The latch holds this thread until the UI thread has cleared the views and set
			// currentVariant, because the SetProperties constructors run on this thread and read
			// currentVariant. If that takes more than 20 seconds, the process exits.
			final CountDownLatch latch = new CountDownLatch(1);
			handler.post(new SafeRunnable() {

				@Override
				void myRun() {
					try {
						parent.viewsMap.clear();
						parent.mainLayout.removeAllViews();
						BALayout.setUserScale(scale);
						parent.currentVariant = currentVariant;
						parent.addMainLayout();
                        parent.setScriptMode(scriptMode);
					}
					finally {
						latch.countDown();
					}
				}
			});
			if (!latch.await(20000, TimeUnit.MILLISECONDS)) {
				System.exit(1);
			}


			HashMap<String, Object> allLayout = readMap(in, cache);
			getAllLayoutHelper(allLayout);
			// When files are missing, they are requested and a full relayout is asked for, so the
			// layout is rebuilt once they are present.
			int numberOfFiles = readInt(in);
			if (numberOfFiles > 0) {
				String[] files = readStrings(in, numberOfFiles);
				ArrayList<String> missingFiles = FileHandler.checkMissingFiles(parent.mainLayout.getContext(), files);
				if (missingFiles.size() > 0) {
					startMessage(DEVICE_WANT_FILES);
					writeInt(missingFiles.size());
					for (String file : missingFiles)
						writeString(file);
					sendMessage(ConnectorService.connector);
					parent.requestRelayout();
				}
			}
			// Outside cloud mode, the payload ends with the selected view's name, which is read
			// and applied before the device details are sent back.
			if (!Designer.cloud) {
				selectItem(in);
				parent.sendDeviceDetails();
			}
			if (Designer.cloud) {
				Log.w(TAG, "after getAllLayout");
				// Clearing measured makes the next screenshot wait once more for a layout pass.
				parent.mainLayout.measured = false;
			}
		}

		/**
		 * A negative count is rejected before any string is read; a count of zero gives an empty
		 * array.
		 */
		private static String[] readStrings(DataInputStream in, int count) throws IOException {
			if (count < 0)
				throw new IOException("Invalid count: " + count);
			ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i < count; i++)
				list.add(readString(in));
			return list.toArray(new String[list.size()]);
		}

		/**
		 * Posts the node before recursing, so a parent is always built before its children.
		 * Children are stored under the keys "0" to size-1 and are visited in that order.
		 */
		private void getAllLayoutHelper(HashMap<String, Object> props) {
			handler.post(new SetProperties(props, true));
			HashMap<String, Object> kids= (HashMap<String, Object>) props.get(":kids");
			if (kids == null)
				return;
			for (int i = 0; i< kids.size();i++) {
				getAllLayoutHelper((HashMap<String, Object>) kids.get(String.valueOf(i)));
			}
		}

		private void setProperties(DataInputStream in) throws IOException {
			HashMap<String, Object> props = readMap(in, null);
			handler.post(new SetProperties(props, false));


		}

		/**
		 * An unknown name triggers a full relayout request. Otherwise the owned view and then its
		 * wrapper are removed from the wrapper's parent, and the name is dropped from the map.
		 */
		private void deleteView(DataInputStream in) throws IOException {
			final String name = readString(in);
			handler.post(new SafeRunnable() {

				@Override
				void myRun() {
					DesignerView<?>dv = parent.viewsMap.get(name);
					if (dv == null) {
						parent.requestRelayout();
						return;
					}
					((ViewGroup)dv.getParent()).removeView(dv.owned);
					((ViewGroup)dv.getParent()).removeView(dv);
					parent.viewsMap.remove(name);
				}
			});
		}

		/**
		 * An unknown name triggers a full relayout request. Front brings the owned view forward
		 * and then the wrapper, so the wrapper ends on top. Back re-inserts the owned view at
		 * index 0 and the wrapper at index 1, so the wrapper stays directly above its view.
		 */
		private void moveToFrontOrBack(DataInputStream in, final boolean front) throws IOException {
			final String name = readString(in);
			handler.post(new SafeRunnable() {

				@Override
				void myRun() {
					DesignerView<?>dv = parent.viewsMap.get(name);
					if (dv == null) {
						parent.requestRelayout();
						return;
					}
					if (front) {
						dv.owned.bringToFront();
						dv.bringToFront();
					}
					else {
						ViewGroup vg = (ViewGroup) dv.owned.getParent();
						vg.removeView(dv.owned);
						vg.removeView(dv);
						vg.addView(dv.owned, 0);
						vg.addView(dv, 1);
					}

					dv.requestLayout();
					dv.invalidate();
				}
			});

		}

		/**
		 * Runs without posting. For example, a value of 5 with deviceScale 1.5 gives a grid of
		 * 7.5.
		 */
		private void setGrid(DataInputStream in) throws IOException {
			DesignerViewsManager.grid = parent.deviceScale * readInt(in);

		}
		private void changeScriptMode(DataInputStream in) throws IOException {

			final boolean scriptMode = readInt(in) == 1;
			handler.post(new SafeRunnable() {

				@Override
				void myRun() {
					parent.setScriptMode(scriptMode);
				}
			});

		}
		/**
		 * Each table entry maps a view name to string properties that are parsed here. Receiving a
		 * table switches on script mode first.
		 */
		private void dynamicTableArrived(DataInputStream in) throws IOException {
			final HashMap<String, Object> table = readMap(in, null);

			handler.post(new SafeRunnable() {

				@Override
				void myRun() {
					if (parent.scriptMode == false)
						parent.setScriptMode(true);
					for (Map.Entry<String, Object> e : table.entrySet()) {
						String viewName = e.getKey();
						HashMap<String, String> props = (HashMap<String, String>) e.getValue();
						DesignerView<?> dv = parent.viewsMap.get(viewName);
						// A missing view is logged and skipped; the rest of the table is still
						// applied.
						if (dv == null) {
							Log.w(TAG, "missing view: " + viewName);
							continue;
						}
						LayoutParams lp = (LayoutParams) dv.getLayoutParams();
						for (Map.Entry<String, String> ee : props.entrySet()) {
							String prop = ee.getKey();
							String value = ee.getValue();
							// Geometry is written straight into the existing BALayout params;
							// dv.refresh() after the loop applies them.
							if (prop.equals("left"))
								lp.left = Integer.parseInt(value);
							else if (prop.equals("top"))
								lp.top = Integer.parseInt(value);
							else if (prop.equals("width"))
								lp.width = Integer.parseInt(value);
							else if (prop.equals("height"))
								lp.height = Integer.parseInt(value);
							else if (prop.equals("text")) {
								((TextView) dv.owned).setText(value);
								TextViewWrapper.setHint(((TextView) dv.owned), dv.name);
							}
							else if (prop.equals("textsize")) {
								if (dv.owned instanceof TextView)
									((TextView) dv.owned).setTextSize(Float.parseFloat(value));
								else if (dv.owned instanceof B4ASpinner) {
									((B4ASpinner) dv.owned).adapter.textSize = Float.parseFloat(value);
									((B4ASpinner) dv.owned).adapter.notifyDataSetChanged();
								}											
								else if (dv.owned.getTag() != null && dv.owned.getTag() instanceof TextView)
									((TextView) dv.owned.getTag()).setTextSize(Float.parseFloat(value));
							}
							else if (prop.equals("visible")) {
								// Only the exact string "true" shows the view; any other value
								// sets both the wrapper and the owned view to GONE.
								dv.setVisibility(value.equals("true") ? View.VISIBLE : View.GONE);
								dv.owned.setVisibility(value.equals("true") ? View.VISIBLE : View.GONE);
							}
							else if (prop.equals("image")) {
								Drawable d = dv.owned.getBackground();
								int gravity;
								if (d instanceof BitmapDrawable) {
									gravity = ((BitmapDrawable) d).getGravity();
								}
								else {
									gravity = ((ColorDrawable) d).getLevel();
								}
								if (value.length() > 0){
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("file", value.toLowerCase(BA.cul));
									map.put("gravity", gravity);
									
									try {
										dv.owned.setBackgroundDrawable(anywheresoftware.b4a.objects.drawable.BitmapDrawable.build(dv.owned, map, true, null));
									} catch (IOException e1) {
										throw new RuntimeException(e1);
									}
									
									
								}
								else {
									// An empty image name resets to a white ColorDrawable that
									// carries the gravity in its level, so a later image change
									// can recover it.
									ColorDrawable cd = new ColorDrawable(Color.WHITE);
									dv.owned.setBackgroundDrawable(cd);
									cd.setLevel(gravity);
								}
							}
						}
						dv.refresh();
					}

					if (Designer.cloud) {
						Log.w(TAG, "after dynamic table");
						parent.mainLayout.measured = false;
					}
				}
			});

		}
		/**
		 * Restarts the Designer activity with the new orientation and screen flags; mainLayout's
		 * context must be that activity.
		 */
		private void setOrientationAndFullscreen(DataInputStream din) throws IOException {
			final int orientation = readInt(din);
			final boolean fullScreen = (readInt(din) == 1);
			final boolean includeTitle = (readInt(din) == 1);
			handler.post(new SafeRunnable() {

				@Override
				void myRun() {
					Intent i = new Intent(BA.applicationContext, Designer.class);
					i.putExtra("anywheresoftware.b4a.designer.includeTitle", includeTitle);
					i.putExtra("anywheresoftware.b4a.designer.fullScreen", fullScreen);
					i.putExtra(Designer.ORIENTATION_KEY, orientation);
					((Designer) parent.mainLayout.getContext()).restartActivity(i);
				}
			});

		}
		/**
		 * The bitmap is sized in units of pixels divided by density, and the matrix scales drawing
		 * by 1/density. For example, 1080x1920 at density 3 gives 360x640 = 230400 pixels, which
		 * is below 300000, so quality 90.
		 */
		private void takeScreenShot(DataInputStream din) throws IOException {
			
			if (mutableBitmaps[Designer.forcedOrientation] == null) {
				DisplayMetrics dm = parent.mainLayout.getContext().getResources().getDisplayMetrics();
				mutableBitmaps[Designer.forcedOrientation] = Bitmap.createBitmap ((int)(dm.widthPixels / dm.density), (int)(dm.heightPixels / dm.density), Config.ARGB_8888);
			}
			if (parent.deviceScaleMatrix == null) {
			    parent.deviceScaleMatrix = new Matrix();
			    DisplayMetrics dm = parent.mainLayout.getContext().getResources().getDisplayMetrics();
			    parent.deviceScaleMatrix.setScale(1 / dm.density, 1 / dm.density);
    		}
			final Canvas canvas = new Canvas(mutableBitmaps[Designer.forcedOrientation]);
			canvas.setMatrix(parent.deviceScaleMatrix);
			handler.postDelayed(new SafeRunnable() {
				// Belongs to this runnable instance, so an unmeasured layout gets exactly one
				// repost after 1400 ms; on the second run the screenshot is drawn either way.
				boolean first = true;
				@Override
				void myRun() {
					
					try {
					    if (first && parent.mainLayout.measured == false) {
					        Log.w(TAG, "REPOSTING screenshot");
					        first = false;
					        handler.postDelayed(this, 1400);
					        
					    }
						else {
						    parent.mainLayout.getRootView().draw(canvas);
						    File.OutputStreamWrapper out = new File.OutputStreamWrapper();
						    out.InitializeToBytesArray(1000);
						    DataOutputStream dout = new DataOutputStream(out.getObject());
						    // The code byte written into raw is not counted in the announced
						    // length, hence raw.length - 1; raw itself is queued with putTask
						    // after the header message.
						    dout.write(TAKE_SCREENSHOT);
						    int size = mutableBitmaps[Designer.forcedOrientation].getWidth() * mutableBitmaps[Designer.forcedOrientation].getHeight();
						    int quality =  size < 300000 ? 90 : (size < 500000 ? 70 : 50);
						    mutableBitmaps[Designer.forcedOrientation].compress(CompressFormat.JPEG, quality, dout);
						    byte[] raw = out.ToBytesArray();
						    ConnectorUtils.startMessage(TAKE_SCREENSHOT);
						    ConnectorUtils.writeInt(raw.length - 1);
						    ConnectorUtils.sendMessage(ConnectorService.connector);
						    ConnectorService.connector.putTask(raw);
						    Log.w(TAG, "Image size: " + raw.length);
						    // After a screenshot, all views are dropped, so a new full layout is
						    // needed before further edits.
						    parent.viewsMap.clear();
						    parent.mainLayout.removeAllViews();
                        }
					
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
			}, 700);
			
		}

		private void deleteFiles() {
			FileHandler.deleteFiles(parent.mainLayout.getContext());
		}


		/**
		 * The constructor runs on the posting thread. It copies the current variant's geometry and
		 * anchors into the top-level props, and for "Activity" it first replaces the variant's
		 * size with the display size. The current variant key must be present in props.
		 */
		class SetProperties extends SafeRunnable {
			private final HashMap<String, Object> props;

			private final boolean allLayout;

			public SetProperties(HashMap<String, Object> props, boolean allLayout) {
				super();
                HashMap<String, Object> variant = (HashMap<String, Object>)props.get(parent.currentVariant);
                if (props.get("name").equals("Activity")) {
                    WindowManager wm = (WindowManager) BA.applicationContext.getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    variant.put("width", display.getWidth());
                    variant.put("height", display.getHeight());
                }
				props.put("left", variant.get("left"));
				props.put("top", variant.get("top"));
				props.put("width", variant.get("width"));
				props.put("height", variant.get("height"));
				props.put("hanchor", variant.get("hanchor"));
				props.put("vanchor", variant.get("vanchor"));
				this.props = props;
				this.allLayout = allLayout;
			}

			@Override
			void myRun() {
				DesignerView<?> dv = parent.viewsMap.get(props.get("name"));
				View owned = null;
				if (dv != null) {
					if (dv.isMain)
						owned = dv;
					else
						owned = dv.owned;
				}
				int pWidth = 0, pHeight = 0, pLeft = 0, pTop = 0;
				if (owned != null && owned.getLayoutParams() instanceof LayoutParams) {
					LayoutParams lp = (LayoutParams) owned.getLayoutParams();
					pLeft = lp.left;
					pTop = lp.top;
					pWidth = lp.width;
					pHeight = lp.height;
				}	

				owned = (View) DynamicBuilder.build(owned, props, true, parent.mainLayout.getContext());
				String parentName = (String) props.get("parent");
				// A new node is registered under its name and attached under the wrapper of the
				// view named as its parent.
				if (dv == null) {
					String name = (String)props.get("name");
					dv = new DesignerView<View>(owned, name);
					parent.viewsMap.put(name, dv);
					dv.addToLayout(parent.viewsMap.get(parentName), parent);
				}
				// Nodes without a parent name skip re-parenting, anchoring, elevation and
				// animation. When the parent name changed, both views move to the new parent,
				// owned view first, so the wrapper stays on top, and they share one LayoutParams.
				if (parentName != null && parentName.length() > 0) {
					DesignerView<?> dvParent = (DesignerView<?>) dv.getParent();
					if (dvParent.name.equals(parentName) == false) {
						dvParent.removeView(dv);
						dvParent.removeView(dv.owned);
						LayoutParams lp = (LayoutParams)dv.getLayoutParams();
						parent.viewsMap.get(parentName).addView(dv.owned, lp);
						parent.viewsMap.get(parentName).addView(dv, lp);
					}
					dv.fixAnchoring((Integer)props.get("hanchor"), (Integer)props.get("vanchor"));
					if (setElevation != null) {
						try {
							// Gives the wrapper the owned view's elevation, because on API 21 and
							// later elevation also affects drawing order.
							setElevation.invoke(dv, getElevation.invoke(owned));
						}
						catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
					// During a full layout each child gets its own SetProperties, so children are
					// laid out only for single-view updates.
					if (allLayout == false)
						dv.updateChildrenLayout();


					if (Designer.cloud == false) {
						ViewWrapper.AnimateFrom(owned, 300, pLeft, pTop, pWidth, pHeight);
						ViewWrapper.AnimateFrom(dv, 300, pLeft, pTop, pWidth, pHeight);
					}
				}

				dv.refresh();
			}

		}

	}





	/**
	 * Exceptions from myRun, including RuntimeExceptions thrown inside it, are printed and
	 * swallowed, so a failing update does not propagate out of run().
	 */
	static abstract class SafeRunnable implements Runnable {
		@Override
		public void run() {
			try {
				myRun();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}
		abstract void myRun();

	}

}
