/*
 * Feeds a hand-built descriptor to WinHIDParser and checks each cap it yields.
 */
package brasanex.shut.parser.win;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

public class WinHIDParserTest {

	/**
	 * Two usages share a count of 3, so the last cap takes 2. The long item skips 3+2 bytes, which
	 * hides its 0xB1 0x02. The byte 0xF6 sign-extends to -10, and 0x26 0xFF 0x00 is read at 16
	 * bits as 255. The four-byte usage 0x00840030 gives page 132 and usage 48 despite the battery
	 * page. After 0xC0 the link falls back to the UPS collection, usage 4. The 1-bit, constant and
	 * array items yield no cap.
	 */
	private static final int[] DESCRIPTOR = {
		0x05, 0x84, 0x09, 0x04, 0xA1, 0x01, // Power Device page, UPS application collection
		0x09, 0x24, 0xA1, 0x02, // power summary logical collection
		0x85, 0x01, 0x75, 0x08, 0x95, 0x03, 0x15, 0xF6, 0x25, 0x0A, // ID 1, 3 x 8 bits, -10..10
		0x09, 0x30, 0x09, 0x31, 0xB1, 0x02, // voltage, current: feature
		0xFE, 0x02, 0x00, 0xB1, 0x02, // long item
		0x85, 0x02, 0x75, 0x10, 0x95, 0x01, 0x15, 0x00, 0x26, 0xFF, 0x00, // ID 2, 16 bits, 0..255
		0x05, 0x85, 0x0B, 0x30, 0x00, 0x84, 0x00, 0xB1, 0x02, // battery page; voltage in 4 bytes
		0xC0,
		0x85, 0x03, 0x75, 0x08, 0x09, 0x35, 0x81, 0x02, // ID 3, percent load: input
		0x75, 0x01, 0x09, 0x44, 0x81, 0x02, // 1 bit
		0x75, 0x07, 0x81, 0x03, // constant padding
		0x75, 0x08, 0x09, 0x50, 0x81, 0x00, // array
		0xC0, 0, 0, 0, 0
	};

	@Test
	public void parsesValueCapsOfAllReportTypes() {
		byte[] desc = new byte[DESCRIPTOR.length];
		for (int i = 0; i < desc.length; i++)
			desc[i] = (byte) DESCRIPTOR[i];
		WinHIDParser parser = new WinHIDParser();
		parser.parse(desc);
		// Parsing twice must still give four caps, because parse resets the list.
		parser.parse(desc);
		ArrayList caps = parser.getValueCaps();
		assertEquals(4, caps.size());
		assertCap(caps.get(0), "reportType=2 reportID=1 usagePage=132 usage=48 linkUsagePage=132 "
				+ "linkUsage=36 bitSize=8 reportCount=1 logicalMin=-10 logicalMax=10");
		assertCap(caps.get(1), "reportType=2 reportID=1 usagePage=132 usage=49 linkUsagePage=132 "
				+ "linkUsage=36 bitSize=8 reportCount=2 logicalMin=-10 logicalMax=10");
		assertCap(caps.get(2), "reportType=2 reportID=2 usagePage=132 usage=48 linkUsagePage=132 "
				+ "linkUsage=36 bitSize=16 reportCount=1 logicalMin=0 logicalMax=255");
		assertCap(caps.get(3), "reportType=0 reportID=3 usagePage=133 usage=53 linkUsagePage=132 "
				+ "linkUsage=4 bitSize=8 reportCount=1 logicalMin=0 logicalMax=255");
	}

	private static void assertCap(Object cap, String expected) {
		// The trailing space stops reportCount=1 from matching reportCount=12.
		assertTrue(cap.toString(), cap.toString().startsWith(expected + " "));
	}
}
