/*
 * Checks small Utils helpers: size formatting, blank and null detection, stream copying, and
 * writing JSON to a Writer.
 */
package pw.norbenix.sharedutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.Arrays;

import org.junit.Test;

public class UtilsTest {
	
	@Test
	public void humanReadableSizeUsesTheLargestUnit() {
		assertEquals("1023B", Utils.humanReadableSize(1023));
		// 1536 is 1.5 × 1024, so it is shown in KiB with two decimals. 1023 stays in bytes because
		// it is below 1024.
		assertEquals("1.50KiB", Utils.humanReadableSize(1536));
		// 2L << 20 is exactly 2 MiB. The long shift keeps 3L << 30, which is 3221225472, from
		// overflowing int.
		assertEquals("2.00MiB", Utils.humanReadableSize(2L << 20));
		assertEquals("3.00GiB", Utils.humanReadableSize(3L << 30));
	}
	
	@Test
	public void findsBlanksAndNulls() {
		assertTrue(Utils.hasBlank("a", " "));
		assertFalse(Utils.hasBlank("a", "b"));
		assertTrue(Utils.hasNull("a", null));
		// The cast passes a null array itself, not an array holding one null, and that also counts
		// as having a null.
		assertTrue(Utils.hasNull((Object[]) null));
		assertFalse(Utils.hasNull("a"));
	}
	
	@Test
	public void copiesStreamsAndWritesLongJSON() throws Exception {
		// Ten thousand bytes exercise copying and JSON writing on more than a tiny input.
		byte[] bytes = new byte[10000];
		Arrays.fill(bytes, (byte) 'x');
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Utils.copyStream(new ByteArrayInputStream(bytes), os);
		assertArrayEquals(bytes, os.toByteArray());
		
		JSONObject json = new JSONObject();
		json.put("long", new String(bytes));
		StringWriter writer = new StringWriter();
		Utils.writeJSON(json, writer);
		assertEquals(json.toJSONString(), writer.toString());
	}
}
