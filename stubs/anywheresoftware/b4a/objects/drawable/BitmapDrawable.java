// Stand-in for the outside runtime library's BitmapDrawable object: loads an image that the IDE
// sent into the app's files folder.
package anywheresoftware.b4a.objects.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class BitmapDrawable {
	public static Drawable build(View v, HashMap<String, Object> props, boolean designer, HashMap<String, Object> variant) throws IOException {
		File file = new File(v.getContext().getFilesDir(), (String) props.get("file"));
		FileInputStream in = new FileInputStream(file);
		Bitmap bmp;
		try {
			bmp = BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
		if (bmp == null)
			throw new IOException("Cannot load image: " + file);
		android.graphics.drawable.BitmapDrawable d = new android.graphics.drawable.BitmapDrawable(v.getResources(), bmp);
		Integer gravity = (Integer) props.get("gravity");
		if (gravity != null)
			d.setGravity(gravity);
		return d;
	}
}
