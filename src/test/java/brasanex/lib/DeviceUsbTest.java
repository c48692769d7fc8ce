/*
 * Checks that DeviceUsb lists devices, opens one by vendor, index and serial, reads its strings,
 * descriptors and reports, and resets once closed. Each test builds its own DeviceUsb, so no state
 * carries between them.
 */
package brasanex.lib;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import brasanex.serial.xcp.XCPDeviceData;

/**
 * Runs on the native stand-in, with USB_DEVICES naming stubs/devices.txt.
 */
public class DeviceUsbTest {

	@Test
	public void findAllUsbListsMatchingDevices() {
		DeviceUsb usb = new DeviceUsb();
		XCPDeviceData[] datas = new XCPDeviceData[4];
		for (int i = 0; i < datas.length; i++)
			datas[i] = new XCPDeviceData();
		// Without a filter, two devices are expected, written in order into the first two slots.
		assertEquals(2, usb.findAllUsb(datas, datas.length));
		assertEquals(0x06da, datas[0].vendorId);
		assertEquals("SN2000", datas[1].serialNumber);
		// The short array narrows the match to one device, which is written back into slot 0 over
		// the earlier result.
		assertEquals(1, usb.findAllUsb(datas, datas.length, new short[] { 0x051d, -1 }));
		assertEquals("SN3000", datas[0].serialNumber);
	}

	@Test
	public void openOneDeviceByVendorIndexAndSerial() {
		DeviceUsb usb = new DeviceUsb();
		// The vendor and index match but the serial does not, so opening fails.
		assertFalse(usb.openOneDevice(0x0463, 0, "SN1000"));
		assertTrue(usb.openOneDevice(0x0463, 0, "SN2000"));
		assertEquals(0x0463, usb.getVendorId());
		// The product id is a short, so 0xffff has to be cast to compare.
		assertEquals((short) 0xffff, usb.getProductId());
		byte[] buffer = new byte[64];
		assertEquals("UPS 2000", new String(buffer, 0, usb.getIndexString(2, buffer, 64)));
		int descLength = usb.getReportDesc(new byte[1024], 1024);
		// The HID descriptor's length field sits in bytes 7 and 8, low byte first. Bytes 0x1F,
		// 0x01 would read as 0x011F, which is 287.
		assertEquals(9, usb.getHidDesc(buffer, 64));
		assertEquals(descLength, (buffer[7] & 0xFF) | (buffer[8] & 0xFF) << 8);
		byte[] report = { 1, 0x10 };
		usb.setReport(DeviceUsb.TYPE_FEATURE, 1, report, report.length);
		assertEquals(2, usb.getReport(DeviceUsb.TYPE_FEATURE, 1, buffer, 64));
		assertEquals(0x10, buffer[1]);
		// Closing clears the open state: the vendor reads 0 and descriptor reads return -1.
		usb.closeDevice();
		assertFalse(usb.isOpen());
		assertEquals(0, usb.getVendorId());
		assertEquals(-1, usb.getReportDesc(buffer, 64));
	}

	@Test
	public void mainInstallsDriverOnNewerWindows() throws Exception {
		// The os.name property and System.out are global to the JVM, so the finally block restores
		// both for later tests.
		String osName = System.getProperty("os.name");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setProperty("os.name", "Windows 10");
		System.setOut(new PrintStream(printed));
		try {
			DeviceUsb.main(new String[0]);
		} finally {
			System.setOut(out);
			System.setProperty("os.name", osName);
		}
		assertTrue(printed.toString().contains("os archit="));
		assertTrue(printed.toString().contains("readFromUsb,number=2"));
	}
}
