/*
 * Declares the native USB entry points and, in a static initializer that runs once when the class
 * is first loaded, loads the native library that matches the host OS. Apart from open, findUsb and
 * openUsb, each method takes a handle returned by one of those two. Matcher arrays hold
 * vendor/product pairs, and numId is the number of pairs.
 */
package brasanex.lib;

import brasanex.serial.xcp.XCPDeviceData;
import brasanex.tool.OSystem;

class LibUsb {

	static {
		String osName = System.getProperty("os.name");
		String osArchitecture = System.getProperty("os.arch");
		String osVersion = System.getProperty("os.version");
		if (osVersion == null)
			osVersion = "";
		// Uppercasing lets the ESX check match the version string in any letter case.
		osVersion = osVersion.toUpperCase();

		// Branch order matters: ESX is tested through os.version before the Linux amd64 branch, so
		// an ESX host loads its own library.
		if (osName.equalsIgnoreCase("Solaris")
				|| osName.equalsIgnoreCase("SunOS")) {
			if (osArchitecture.equalsIgnoreCase("x86")) {
				System.loadLibrary("shuthidSolarisX86");
			} else {
				System.loadLibrary("shuthidSolarisSparc");
			}
		} else if (osVersion.indexOf("ESX") >= 0) {
			// If the first library fails to load, the alternate name is tried. A second failure
			// escapes the static initializer, and the class then cannot be initialized.
			try {
				System.loadLibrary("shuthidEsx");
			} catch (Throwable th) {
				System.out.println("====" + th.toString()
						+ ", load: shuthidEsx310====");
				System.loadLibrary("shuthidEsx310");
			}
		} else if ((osName.equalsIgnoreCase("Linux")) && 
				(osArchitecture.equals("amd64"))) {
			try {
				System.loadLibrary("shuthidAmd");
			} catch (Throwable th) {
				System.out.println("====" + th.toString()
						+ ", load: shuthidAmd310====");
				System.loadLibrary("shuthidAmd310");
			}
		} else if (osName.contains("Windows")) {
			// XP and 2003 get hidpd, the same test DeviceUsb.main uses to skip the driver install.
			if (osName.toLowerCase().contains("xp") || osName.contains("2003")) {
				System.loadLibrary("hidpd");
			}else{
				System.loadLibrary("libUSB_Win");
			}
		} else if (OSystem.isMAC() && OSystem.isUpperOrEqualVersion(10, 5)) {// for mac
			System.loadLibrary("shuthidMacOSX");
		} else {
			System.loadLibrary("shuthid");
		}
	}

	protected native long open(short matchers[], int numId);

	protected native void close(long _handle);

	protected native short getVendorId(long handle);

	protected native short getProductId(long handle);

	protected native int getHidDesc(long _handle, byte buffer[], int size);

	protected native int getReportDesc(long _handle, byte buffer[], int size);

	protected native int getReport(long _handle, int type, int index,
			byte buffer[], int bufferSize);

	protected native int setReport(long _handle, int type, int index,
			byte buffer[], int size);

	protected native int getIndexString(long _handle, int index, byte buffer[],
			int bufferSize);

	protected native int findUsb(XCPDeviceData[] result, int max,
			short matchers[], int numId);

	// return handle
	protected native long openUsb(int vendorId, int index, String serialNumber,
			short matchers[], int numId);

}
