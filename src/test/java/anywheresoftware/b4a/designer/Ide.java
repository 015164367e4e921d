/*
 * Test-side mirror of ConnectorUtils. It builds each outgoing command in a private buffer through
 * chained b, i, s, bytes and map calls, and send writes the whole buffer in one flush. Reads wait
 * by stepping the host through await until enough bytes have arrived, so the designer's main
 * looper keeps running while the test waits for an answer. Answers are read field by field in the
 * same big-endian, length-prefixed format.
 */
package anywheresoftware.b4a.designer;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The IDE's side of the wire, for the tests: writes commands and reads the answers while the host runs. */
class Ide {
	final DesignerHost host;
	final DataInputStream in;
	final DataOutputStream out;
	private ByteArrayOutputStream message = new ByteArrayOutputStream();
	private DataOutputStream msg = new DataOutputStream(message);

	Ide(DesignerHost host, InputStream in, OutputStream out) {
		this.host = host;
		this.in = new DataInputStream(in);
		this.out = new DataOutputStream(out);
	}

	/**
	 * Insertion order is kept, so pairs are written in the order given. An odd number of arguments
	 * throws ArrayIndexOutOfBoundsException.
	 */
	static LinkedHashMap<String, Object> map(Object... keysAndValues) {
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	Ide b(int value) throws IOException {
		// Only the low 8 bits are written, so 255 and -1 both send the byte 0xFF.
		msg.write(value);
		return this;
	}
	Ide i(int value) throws IOException {
		msg.writeInt(value);
		return this;
	}
	Ide s(String value) throws IOException {
		byte[] b = value.getBytes(StandardCharsets.UTF_8);
		msg.writeInt(b.length);
		msg.write(b);
		return this;
	}
	Ide bytes(byte[] b) throws IOException {
		msg.write(b);
		return this;
	}
	/** Writes a map; with a cache, each string is written as its index in the cache. */
	Ide map(Map<String, Object> map, List<String> cache) throws IOException {
		// Mirrors readMap: a count, then for each entry the key, a type byte and the value. A
		// Boolean goes as the byte 1 or 0, and anything that is not a String, Integer, Float or
		// Boolean is cast to a nested map.
		i(map.size());
		for (Map.Entry<String, Object> e : map.entrySet()) {
			str(e.getKey(), cache);
			Object v = e.getValue();
			if (v instanceof String) {
				b(0);
				str((String) v, cache);
			} else if (v instanceof Integer)
				b(1).i((Integer) v);
			else if (v instanceof Float) {
				b(2);
				msg.writeFloat((Float) v);
			} else if (v instanceof Boolean)
				b(3).b((Boolean) v ? 1 : 0);
			else
				b(4).map((Map<String, Object>) v, cache);
		}
		return this;
	}
	private void str(String value, List<String> cache) throws IOException {
		if (cache == null)
			s(value);
		else {
			// Indices are given in first-use order and a repeated string reuses its index; name,
			// b1, left become 0, 1, 2, and a later name is 0 again.
			if (!cache.contains(value))
				cache.add(value);
			i(cache.indexOf(value));
		}
	}

	/** SEND_ALL_LAYOUT (or, with a cache, SEND_ALL_LAYOUT_WITH_CACHE) with two variants of scale 1. */
	Ide layout(int variant, boolean scriptMode, boolean withCache, Map<String, Object> root, String selected, String... files) throws IOException {
		List<String> cache = withCache ? new ArrayList<String>() : null;
		// Whatever was written before layout is kept as a prefix, because the root map has to be
		// encoded first to fill the cache that is sent ahead of it.
		byte[] head = message.toByteArray();
		message.reset();
		map(root, cache);
		byte[] body = message.toByteArray();
		message.reset();
		bytes(head).b(withCache ? 18 : 5).i(variant).i(scriptMode ? 1 : 0);
		if (withCache) {
			i(cache.size());
			for (String c : cache)
				s(c);
		}
		// Two variants, each sending the bit pattern of scale 1 and then two zero ints.
		i(2);
		for (int v = 0; v < 2; v++)
			i(Float.floatToIntBits(1f)).i(0).i(0);
		bytes(body).i(files.length);
		for (String f : files)
			s(f);
		// A null selection leaves the name out entirely.
		if (selected != null)
			s(selected);
		return this;
	}

	/** Sends what was written since the last send. */
	void send() throws IOException {
		out.write(message.toByteArray());
		out.flush();
		message.reset();
	}

	/** Runs the host until the condition holds, failing after ten seconds. */
	void await(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// The deadline is checked only while the condition is false, so a condition already
			// true never times out.
			assertTrue("timed out", System.currentTimeMillis() < end);
			host.step();
			Thread.sleep(5);
		}
		// A final step runs the host once more after success.
		host.step();
	}

	/**
	 * available counts only bytes already received, so the read that follows does not block on the
	 * socket.
	 */
	private DataInputStream need(final int count) throws Exception {
		await(() -> {
			try {
				return in.available() >= count;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		return in;
	}
	int readByte() throws Exception {
		return need(1).readByte();
	}
	int readInt() throws Exception {
		return need(4).readInt();
	}
	String readString() throws Exception {
		// The length is awaited first and then the whole body, because available covers only what
		// has arrived.
		byte[] b = new byte[readInt()];
		need(b.length).readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}
}
