/*
 * Encodes and decodes the designer's wire format: big-endian ints and floats, UTF-8 strings with a
 * byte-length prefix, and typed maps that may draw their strings from a table. An outgoing message
 * is built with startMessage, then the write methods, then sendMessage, all on one thread, because
 * the buffer lives in a thread local. sendMessage then queues the finished bytes on the
 * connector's writer.
 */
package anywheresoftware.b4a;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import anywheresoftware.b4a.designer.Connector;

/**
 * Reads what the IDE sends and builds the messages sent back. Each thread builds its own message,
 * so the UI thread and the connector thread never mix their bytes.
 */
public class ConnectorUtils {
	/**
	 * startMessage fills this per thread, so each thread must call it before any write; until then
	 * get() returns null.
	 */
	private static final ThreadLocal<ByteArrayOutputStream> message = new ThreadLocal<ByteArrayOutputStream>();

	public static int readInt(DataInputStream in) throws IOException {
		return in.readInt();
	}
	public static String readString(DataInputStream in) throws IOException {
		// The prefix counts UTF-8 bytes, not characters: "é" arrives as length 2 followed by two
		// bytes. readFully throws EOFException if the stream ends first.
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}
	/**
	 * Reads a map: an int count, then for each entry a key, a type byte and the value. With a
	 * cache, every string, keys too, is an int index into it.
	 */
	public static HashMap<String, Object> readMap(DataInputStream in, String[] cache) throws IOException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String key = readString(in, cache);
			byte type = in.readByte();
			// Type codes are 0 string, 1 int, 2 float, 3 boolean and 4 nested map, which is read
			// recursively with the same cache.
			if (type == 0)
				map.put(key, readString(in, cache));
			else if (type == 1)
				map.put(key, in.readInt());
			else if (type == 2)
				map.put(key, in.readFloat());
			else if (type == 3)
				map.put(key, in.readBoolean());
			else if (type == 4)
				map.put(key, readMap(in, cache));
			else
				throw new IOException("Unknown type: " + type);
		}
		return map;
	}
	private static String readString(DataInputStream in, String[] cache) throws IOException {
		// A cache index outside the array throws ArrayIndexOutOfBoundsException rather than
		// IOException.
		return cache == null ? readString(in) : cache[in.readInt()];
	}
	public static void startMessage(byte command) {
		// A new start discards any unsent message on this thread. The command byte is always the
		// first byte.
		message.set(new ByteArrayOutputStream());
		message.get().write(command);
	}
	public static void writeInt(int value) {
		try {
			// A ByteArrayOutputStream never throws IOException, so the catch only satisfies the
			// checked signature of writeInt.
			new DataOutputStream(message.get()).writeInt(value);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	public static void writeFloat(float value) {
		// A float travels as its IEEE bit pattern in an int, for example 1.0f as 0x3F800000. This
		// matches DataInputStream.readFloat on the reading side.
		writeInt(Float.floatToIntBits(value));
	}
	public static void writeString(String value) {
		byte[] b = value.getBytes(StandardCharsets.UTF_8);
		writeInt(b.length);
		message.get().write(b, 0, b.length);
	}
	/** Hands the message to the connector; with no IDE connected it is dropped. */
	public static void sendMessage(Connector connector) {
		// toByteArray copies the buffer, so later writes on this thread cannot change bytes
		// already queued.
		if (connector != null)
			connector.putTask(message.get().toByteArray());
	}
}
