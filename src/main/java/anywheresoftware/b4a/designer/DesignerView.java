/*
 * Overlay placed over one designed view, or the root, that draws a selection frame and lets touch
 * or D-pad input move and resize it. The owned view and the overlay share one LayoutParams, so
 * edits to layoutParams move both; handleLayout changes position and size with grid snapping, and
 * updateChildrenLayout re-applies anchoring down the tree. Input is ignored in script mode, and
 * the main view is never moved. Changes are reported to the DesignerViewsManager with
 * afterDesignerViewUpdate.
 */
package anywheresoftware.b4a.designer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import anywheresoftware.b4a.BALayout;

import java.util.HashMap;

public class DesignerView<T extends View> extends BALayout {
	/**
	 * Handle size and minimum width/height in pixels, both derived from the device scale in
	 * setDeviceScale.
	 */
	private static int boxSize;
	private static int minSize;
	/**
	 * Up and left share -1, and down and right share -2, because they live in separate fields
	 * (resizeModeY and resizeModeX). MOVE_MODE is tested only in resizeModeX; 0 means no resize on
	 * that axis.
	 */
	private static final int RESIZE_UP = -1;
	private static final int RESIZE_DOWN = -2;
	private static final int RESIZE_LEFT = -1;
	private static final int RESIZE_RIGHT = -2;
	private static final int MOVE_MODE = 1;
	private int resizeModeX;
	private int resizeModeY;
	/**
	 * Touch offset captured on ACTION_DOWN; for right or bottom resizing it holds the distance
	 * from the touch to that edge.
	 */
	private float firstX;
	private float firstY;
	private DesignerViewsManager dvm;
	private boolean isSelected;
	protected LayoutParams layoutParams;
	public boolean isMain = false;
	public boolean measured = false;
	protected final T owned;
	String name;
	/**
	 * right and bottom hold the offsets cached by fixAnchoring; an anchor of 0 leaves that axis
	 * unchanged.
	 */
	private int right, bottom, hanchor, vanchor;
	private static Paint frame = new Paint();
	private static Paint frameBoxes = new Paint();
	static {
		frame.setColor(Color.RED);
		frame.setStyle(Paint.Style.STROKE);
		frameBoxes.setColor(frame.getColor());
		frameBoxes.setStyle(Paint.Style.FILL);
	}
	public DesignerView(T owned, String name) {
		super(owned.getContext());
		this.owned = owned;
		owned.setFocusable(false);
		setWillNotDraw(false);
		this.name = name;
	}
	public static void setDeviceScale(float deviceScale) {
		// With scale 1.5 the handles are 15 px and the minimum size is 45 px.
		boxSize = (int)(10 * deviceScale);
		minSize = (int)(30 * deviceScale);
	}
	/**
	 * Both views get the same LayoutParams object, so the overlay covers the owned view exactly.
	 */
	public void addToLayout(ViewGroup vg, DesignerViewsManager dvm) {
		LayoutParams lp = (LayoutParams) owned.getLayoutParams();
		if (vg != this) {
			vg.addView(owned, lp);
			vg.addView(this, lp);
		}
		else
			isMain = true;
		layoutParams = lp;
		this.dvm = dvm;
	}
	public void selectMe() {
		isSelected = true;
	}
	public void unSelectMe() {
		isSelected = false;
	}
	public void handleDpadPress(int keycode) {
		if (dvm.getScriptMode())
			return;
		int x = 0, y = 0;
		switch (keycode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			y = -1;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			y = 1;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			x = -1;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			x = 1;
			break;
		default:
			return;
		}
		// A synthetic move of one pixel along the pressed axis, applied as a move with grid 1 so
		// snapping changes nothing.
		MotionEvent me = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0);
		resizeModeX = MOVE_MODE;
		firstX = firstY = 0;
		handleLayout(me, 1);
		dvm.afterDesignerViewUpdate(this);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (dvm.getScriptMode())
			return true;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			firstX = event.getX();
			firstY = event.getY();
			resizeModeX = resizeModeY = MOVE_MODE;
			// The bottom band is tested before the top band. With height 100 and boxSize 10, a
			// touch at y=95 resizes down with firstY=5; dragging to y=145 gives height 150.
			if (firstY > layoutParams.height - boxSize) {
				resizeModeX = 0;
				firstY = layoutParams.height - event.getY();
				resizeModeY = RESIZE_DOWN;
			}
			else if (firstY < boxSize) {
				resizeModeX = 0;
				resizeModeY = RESIZE_UP;
			}
			// Horizontal bands are tested separately, so a corner resizes both axes.
			if (firstX > layoutParams.width - boxSize) {
				resizeModeX = RESIZE_RIGHT;
				firstX = layoutParams.width - event.getX();
			}
			else if (firstX < boxSize)
				resizeModeX = RESIZE_LEFT;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (isMain == false) {
				dvm.afterDesignerViewUpdate(this);
			}
		}
		// Every action, DOWN and UP included, reaches handleLayout, which also selects this view;
		// returning true keeps the move events coming.
		handleLayout(event, DesignerViewsManager.grid);
		return true;
	}
	private void handleLayout(MotionEvent event, float grid) {
		dvm.select(this, false);
		if (isMain == false) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (resizeModeX == MOVE_MODE) {
					layoutParams.left += event.getX() - firstX;
					layoutParams.top += event.getY() - firstY;
					// Snapping subtracts the rounded remainder: with grid 10, left 27 gives 27 - 7
					// = 20.
					layoutParams.left -= Math.round(layoutParams.left % grid);
					layoutParams.top -= Math.round(layoutParams.top % grid);
					
				} else {
					if (resizeModeX == RESIZE_RIGHT) {
						layoutParams.width = Math.max(minSize, (int)(event.getX() + firstX));
						layoutParams.width -= Math.round(layoutParams.width % grid);
					} else if (resizeModeX == RESIZE_LEFT) {
						int dx = layoutParams.left;
						// The min caps left at right edge minus minSize: width 100, left 50 and
						// minSize 30 give at most 120. dx (old left minus new left) is added to
						// width so the right edge stays put.
						layoutParams.left =  (int)Math.min(layoutParams.width + layoutParams.left - minSize, layoutParams.left + event.getX() - firstX);
						layoutParams.left -= Math.round(layoutParams.left % grid);
						dx -= layoutParams.left;
						layoutParams.width += dx;
					}
					if (resizeModeY == RESIZE_DOWN) {
						layoutParams.height = Math.max(minSize, (int)(event.getY() + firstY));
						layoutParams.height -= Math.round(layoutParams.height % grid);
					}
					else if (resizeModeY == RESIZE_UP) {
						int dy = layoutParams.top;
						layoutParams.top =  (int)Math.min(layoutParams.height + layoutParams.top - minSize, layoutParams.top + event.getY() - firstY);
						layoutParams.top -= Math.round(layoutParams.top % grid);
						dy -= layoutParams.top;
						layoutParams.height += dy;
					}
					// Children are re-anchored only after a resize, not after a move.
					updateChildrenLayout();
				}
				
			} 
			requestLayout();
		}
	}
	@Override
	protected void onDraw(Canvas canvas) {
		// Draws the frame and eight handles on a 3x3 grid, skipping the centre cell (i == 4); x[0]
		// and y[0] stay 0.
		if (isSelected && !isMain) {
			canvas.drawRect(1, 1, layoutParams.width - 2, layoutParams.height - 2, frame);
			int[] x = new int[3];
			x[1] = (int)(layoutParams.width / 2f  - (boxSize / 2));
			x[2] = layoutParams.width - 1 - boxSize;
			int[] y = new int[3];
			y[1] = (int)(layoutParams.height / 2f - (boxSize / 2));
			y[2] = layoutParams.height - 1 - boxSize;
			for (int i = 0; i < 9; i++) {
				if (i == 4)
					continue;
				canvas.drawRect(x[i % 3], y[i / 3], x[i % 3] + boxSize, y[i / 3] + boxSize, frameBoxes);
			}
		}
		else 
			return;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measured = true;
	}
	
	public void refresh() {
		invalidate();
		requestLayout();
	}
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> getProperties() {
		// Parent size is returned in unscaled units: a 480 px parent at scale 1.5 reports 320.
		HashMap<String, Object> map = (HashMap<String, Object>)layoutParams.toDesignerMap();
		map.put("name", name);
		int[] wh = getParentWidthAndHeight();
		map.put("parentWidth", (int)Math.round(wh[0] / BALayout.getDeviceScale()));
		map.put("parentHeight", (int)Math.round(wh[1] / BALayout.getDeviceScale()));
		return map;
	}
	/**
	 * Non-null anchors must come together, since newVanchor is unboxed. For each axis, left +
	 * width + right (top + height + bottom) is kept equal to the parent size: hanchor 1 moves the
	 * view and 2 stretches it; with parent 300, right 50 and left 20, hanchor 2 gives width 230.
	 */
	public void fixAnchoring(Integer newHanchor, Integer newVanchor) {
		int[] wh = getParentWidthAndHeight();
		int parentWidth = wh[0];
		int parentHeight = wh[1];
		if (newHanchor != null){
			hanchor = newHanchor;
			vanchor = newVanchor;
			if (hanchor == 1)
				right = layoutParams.left;
			else if (hanchor == 2)
				right = layoutParams.width;
			if (vanchor == 1)
				bottom = layoutParams.top;
			else if (vanchor == 2)
				bottom = layoutParams.height;
		}
		if (hanchor == 1)
			layoutParams.left =  parentWidth - right - layoutParams.width;
		else if (hanchor == 2)
			layoutParams.width = parentWidth - right - layoutParams.left;
		if (vanchor == 1)
			layoutParams.top =  parentHeight - bottom - layoutParams.height;
		else if (vanchor == 2)
			layoutParams.height = parentHeight - bottom - layoutParams.top;
	}
	/**
	 * The parent must be a DesignerView; the main root reports its laid-out size, while others
	 * report their layout params.
	 */
	public int[] getParentWidthAndHeight() {
		@SuppressWarnings("unchecked")
		DesignerView<ViewGroup> parent = (DesignerView<ViewGroup>)getParent();
		int[] wh = new int[2];
		if (parent.isMain) {
			wh[0] = parent.getWidth();
			wh[1] = parent.getHeight();	
		} else {
			wh[0] = parent.getLayoutParams().width;
			wh[1] = parent.getLayoutParams().height;
		}
		return wh;
	}
	/**
	 * Recurses depth-first, so anchoring is re-applied at every level below this view.
	 */
	public void updateChildrenLayout() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof DesignerView<?>) {
				@SuppressWarnings("unchecked")
				DesignerView<ViewGroup> dv = (DesignerView<ViewGroup>)getChildAt(i);
				dv.fixAnchoring(null, null);
				dv.updateChildrenLayout();
			}
		}
	}
}
