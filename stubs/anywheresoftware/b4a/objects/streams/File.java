// Stand-in for the outside runtime library's File object: only the in-memory output stream.
package anywheresoftware.b4a.objects.streams;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class File {
	public static class OutputStreamWrapper {
		private ByteArrayOutputStream out;

		public void InitializeToBytesArray(int startSize) {
			out = new ByteArrayOutputStream(startSize);
		}
		public OutputStream getObject() {
			return out;
		}
		public byte[] ToBytesArray() {
			return out.toByteArray();
		}
	}
}
