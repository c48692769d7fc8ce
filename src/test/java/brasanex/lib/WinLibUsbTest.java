/*
 * Connects a WinLibUsb handle and parses the device's report descriptor with WinHIDParser. It then
 * writes and reads back a value and expects a negative result for an unknown id.
 */
package brasanex.lib;

import static org.junit.Assert.*;

import org.junit.Test;

import brasanex.serial.xcp.XCPData;
import brasanex.shut.parser.win.WinHIDParser;

/**
 * Runs on the native stand-in, with USB_DEVICES naming stubs/devices.txt.
 */
public class WinLibUsbTest {

	@Test
	public void connectedHandleReadsDescriptorAndValues() {
		WinLibUsb usb = new WinLibUsb();
		long handle = usb.createHandle();
		// A return of 0 means the connect succeeded.
		assertEquals(0, usb.connect(0x06da, 0, "SN1000", handle));
		byte[] desc = new byte[40960];
		usb.getReportDesc(handle, desc, desc.length);
		WinHIDParser parser = new WinHIDParser();
		parser.parse(desc);
		// The zero bytes after the descriptor in the large buffer add no caps.
		assertEquals(5, parser.getValueCaps().size());
		XCPData data = new XCPData();
		assertEquals(0, usb.setValue(handle, 85, 3));
		assertEquals(0, usb.getValue(handle, 85, data));
		assertEquals(3, data.getLongValue());
		assertTrue(usb.getValue(handle, 9999, data) < 0);
		usb.disconnect(handle);
	}
}
