// Stand-in for the outside runtime library's SpinnerWrapper: the spinner whose rows take a text size.
package anywheresoftware.b4a.objects;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class SpinnerWrapper {
	public static class B4ASpinner extends Spinner {
		public B4ASpinnerAdapter adapter;

		public B4ASpinner(Context context) {
			super(context);
			adapter = new B4ASpinnerAdapter(context);
			setAdapter(adapter);
		}
	}
	public static class B4ASpinnerAdapter extends ArrayAdapter<String> {
		public float textSize = 16;

		public B4ASpinnerAdapter(Context context) {
			super(context, android.R.layout.simple_spinner_item);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = (TextView) super.getView(position, convertView, parent);
			tv.setTextSize(textSize);
			return tv;
		}
	}
}
