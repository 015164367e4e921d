// Stand-in for the outside runtime library's TextViewWrapper: only the helper that the designer calls.
package anywheresoftware.b4a.objects;

import android.widget.TextView;

public class TextViewWrapper {
	public static void setHint(TextView tv, String hint) {
		tv.setHint(hint);
	}
}
