// Stand-in for the outside runtime library's ViewWrapper: only the static helpers that the
// designer calls.
package anywheresoftware.b4a.objects;

import android.view.View;

import anywheresoftware.b4a.BALayout;

import java.util.HashMap;

public class ViewWrapper<T> {
	/** Keeps the first value stored under key in the view's tag map and returns it. */
	@SuppressWarnings("unchecked")
	public static Object getDefault(View v, String key, Object value) {
		HashMap<String, Object> map = (HashMap<String, Object>) v.getTag();
		if (!map.containsKey(key))
			map.put(key, value);
		return map.get(key);
	}
	/** Animates the view from the old bounds to the ones its LayoutParams hold now. */
	public static void AnimateFrom(View v, int duration, int left, int top, int width, int height) {
		BALayout.LayoutParams lp = (BALayout.LayoutParams) v.getLayoutParams();
		if (width <= 0 || height <= 0 || lp.width <= 0 || lp.height <= 0)
			return;
		v.setPivotX(0);
		v.setPivotY(0);
		v.setTranslationX(left - lp.left);
		v.setTranslationY(top - lp.top);
		v.setScaleX((float) width / lp.width);
		v.setScaleY((float) height / lp.height);
		v.animate().translationX(0).translationY(0).scaleX(1).scaleY(1).setDuration(duration);
	}
}
