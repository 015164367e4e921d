// Stand-in for the outside runtime library's BA class: only the members that the designer uses.
package anywheresoftware.b4a;

import android.content.Context;

import java.util.Locale;

public class BA {
	public static Context applicationContext;
	public static float density = 1;
	public static Locale cul = Locale.US;
}
