// Stand-in for the outside runtime library's DynamicBuilder: creates a view from the designer's
// property map, or applies the map to a view that exists.
package anywheresoftware.b4a;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import anywheresoftware.b4a.objects.SpinnerWrapper.B4ASpinner;
import anywheresoftware.b4a.objects.ViewWrapper;
import anywheresoftware.b4a.objects.drawable.BitmapDrawable;

import java.util.HashMap;

public class DynamicBuilder {
	public static View build(View prev, HashMap<String, Object> props, boolean designer, Context context) {
		View v = prev;
		if (v == null) {
			try {
				v = (View) Class.forName((String) props.get("type")).getConstructor(Context.class).newInstance(context);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			v.setTag(new HashMap<String, Object>());
			v.setLayoutParams(new BALayout.LayoutParams(0, 0, 0, 0));
		}
		// Changed in place: DesignerView shares this object with the view's frame. Other layout
		// params (the activity's content view) stay.
		if (v.getLayoutParams() instanceof BALayout.LayoutParams) {
			BALayout.LayoutParams lp = (BALayout.LayoutParams) v.getLayoutParams();
			lp.left = toPixels(props.get("left"));
			lp.top = toPixels(props.get("top"));
			lp.width = toPixels(props.get("width"));
			lp.height = toPixels(props.get("height"));
		}
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			if (props.containsKey("text"))
				tv.setText((String) props.get("text"));
			if (props.containsKey("textsize"))
				tv.setTextSize(((Number) props.get("textsize")).floatValue());
			if (props.containsKey("textcolor"))
				tv.setTextColor((Integer) props.get("textcolor"));
		} else if (v instanceof B4ASpinner && props.containsKey("textsize")) {
			((B4ASpinner) v).adapter.textSize = ((Number) props.get("textsize")).floatValue();
			((B4ASpinner) v).adapter.notifyDataSetChanged();
		}
		if (props.containsKey("visible"))
			v.setVisibility((Boolean) props.get("visible") ? View.VISIBLE : View.GONE);
		Integer gravity = (Integer) props.get("gravity");
		String image = (String) props.get("image");
		if (image != null && image.length() > 0) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("file", image);
			map.put("gravity", gravity);
			try {
				v.setBackgroundDrawable(BitmapDrawable.build(v, map, designer, null));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else if (props.containsKey("color")) {
			ColorDrawable cd = new ColorDrawable((Integer) props.get("color"));
			if (gravity != null)
				cd.setLevel(gravity);
			v.setBackgroundDrawable(cd);
		} else
			v.setBackgroundDrawable((Drawable) ViewWrapper.getDefault(v, "background", v.getBackground()));
		return v;
	}
	private static int toPixels(Object units) {
		return units == null ? 0 : Math.round(((Number) units).floatValue() * BALayout.getDeviceScale() / BALayout.userScale);
	}
}
