/*
 * Checks that readMap decodes what the test Ide writes, for every value type and a nested map,
 * both with plain strings and through a string table.
 */
package anywheresoftware.b4a.designer;

import static anywheresoftware.b4a.designer.Ide.map;
import static org.junit.Assert.assertEquals;

import anywheresoftware.b4a.ConnectorUtils;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConnectorUtilsTest {
	final Map<String, Object> sent = map("name", "b1", "left", 7, "textsize", 1.5f, "visible", true, "variant0", map("top", 3, "name", "b1"));

	Map<String, Object> roundTrip(List<String> cache) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// map and send touch only the message buffer and the output stream, so null host and input
		// are enough here.
		new Ide(null, null, bytes).map(sent, cache).send();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// The list the writer filled in first-use order becomes the reader's cache array, with the
		// same indices.
		return ConnectorUtils.readMap(in, cache == null ? null : cache.toArray(new String[0]));
	}

	@Test
	public void readsMapOfEachType() throws Exception {
		assertEquals(sent, roundTrip(null));
	}

	@Test
	public void readsMapThroughStringCache() throws Exception {
		assertEquals(sent, roundTrip(new ArrayList<String>()));
	}
}
