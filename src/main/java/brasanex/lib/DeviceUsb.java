/*
 * Wraps the native USB routines of LibUsb around a single device handle kept in the handle field,
 * where 0 means no device is open. A device is opened either by scanning the built-in
 * vendor/product pairs (openDevice) or by vendor id, index and serial number held in deviceData
 * (openOneDevice). Each accessor then passes that handle to its native counterpart, returning 0 or
 * -1 instead when nothing is open. Searches and opens are serialized on one static lock shared by
 * all instances. On newer Windows the class can also launch an elevated filter-driver install, and
 * main runs install, wait, enumerate, then opens each device and reads its report descriptor.
 */
package brasanex.lib;

import java.io.IOException;

import brasanex.serial.xcp.XCPDeviceData;
import brasanex.tool.Tool;

public class DeviceUsb extends LibUsb implements PowerDeviceId {

	public static final int TYPE_REPORT = 1;
	public static final int TYPE_FEATURE = 2;
	public static final int TYPE_DESCHID = 3;
	public static final int TYPE_DESCREPORT = 4;
	public static final int TYPE_STRING = 5;

	/**
	 * Sentinel for "no device"; every handle-based method checks against it before calling native
	 * code, and closeDevice resets handle to it.
	 */
	private static final long HANDLE_INVALID = 0;
	// vendor id / product id pairs
	private static final short[] matchers = new short[]{
		1754, -1, 1426, -1,
		1123, -1, 11878, 0
	};

	/**
	 * Supplies the vendorId and serialNumber that openOneDevice(index) passes to native code; the
	 * three-argument openOneDevice overwrites both.
	 */
	private XCPDeviceData deviceData;
	/**
	 * A long field starts at 0, so a new instance begins in the closed state.
	 */
	private long handle;
	/**
	 * Static, so separate instances never enumerate or open devices at the same time.
	 */
	static private Object usbSearchLock = new Object();

	public DeviceUsb() {
		deviceData = new XCPDeviceData();
	}

	public DeviceUsb(XCPDeviceData deviceData) {
		this.deviceData = deviceData;
	}

	/**
	 * Any previous handle is closed first. If no device matches, the method sleeps 12 seconds and
	 * tries exactly once more, so a failing call blocks for about 12 s.
	 */
	public boolean openDevice() {
		synchronized (usbSearchLock) {
			closeDevice();

			// The pair count is half the array length: 8 entries give 4 vendor/product pairs.
			handle = super.open(matchers, matchers.length / 2);
			if (handle == DeviceUsb.HANDLE_INVALID) {
				Tool.sleep(12000);
				handle = super.open(matchers, matchers.length / 2);
			}
			return handle != DeviceUsb.HANDLE_INVALID;
		}
	}

	/**
	 * Resetting handle makes repeat calls harmless and keeps the same native handle from being
	 * closed twice.
	 */
	public void closeDevice() {
		if (handle != DeviceUsb.HANDLE_INVALID) {
			close(handle);
			handle = DeviceUsb.HANDLE_INVALID;
		}
	}

	public boolean isOpen() {
		return handle != DeviceUsb.HANDLE_INVALID;
	}

	public short getVendorId() {
		if (handle == DeviceUsb.HANDLE_INVALID)
			return 0;

		return getVendorId(handle);
	}

	public short getProductId() {
		if (handle == DeviceUsb.HANDLE_INVALID)
			return 0;

		return getProductId(handle);
	}

	/**
	 * When no device is open this returns -1 without touching buffer; otherwise buffer and size go
	 * to the native call unchanged.
	 */
	public int getHidDesc(byte buffer[], int size) {
		if (handle == DeviceUsb.HANDLE_INVALID)
			return -1;

		return getHidDesc(handle, buffer, size);
	}

	public int getReportDesc(byte buffer[], int size) {
		if (handle == DeviceUsb.HANDLE_INVALID)
			return -1;

		return getReportDesc(handle, buffer, size);
	}

	public int getReport(int type, int index, byte buffer[], int bufferSize) {
		if (handle == DeviceUsb.HANDLE_INVALID)
			return -1;

		return getReport(handle, type, index, buffer, bufferSize);
	}

	public int setReport(int type, int index, byte buffer[], int size) {
		if (handle == DeviceUsb.HANDLE_INVALID)
			return -1;

		return setReport(handle, type, index, buffer, size);
	}

	public int getIndexString(int index, byte buffer[], int bufferSize) {
		if (handle == DeviceUsb.HANDLE_INVALID)
			return -1;

		return getIndexString(handle, index, buffer, bufferSize);
	}

	/**
	 * Fills datas with up to maxCount devices matching the built-in pairs and returns the native
	 * result.
	 */
	public int findAllUsb(XCPDeviceData datas[], int maxCount) {
		synchronized (usbSearchLock) {
			return findUsb(datas, maxCount, matchers, matchers.length / 2);
		}
	}

	/**
	 * The caller's array must hold pairs, since the count is length / 2: an array of 5 entries
	 * yields 2 pairs and its last entry is ignored.
	 */
	public int findAllUsb(XCPDeviceData datas[], int maxCount, short matchers[]) {
		synchronized (usbSearchLock) {
			return findUsb(datas, maxCount, matchers, matchers.length / 2);
		}
	}

	/**
	 * The values stay in deviceData, so later openOneDevice(index) calls reuse them. The nested
	 * synchronized block is allowed because Java monitors are reentrant.
	 */
	public boolean openOneDevice(int vendorId, int index, String serialNo) {
		synchronized (usbSearchLock) {
			deviceData.vendorId = vendorId;
			deviceData.serialNumber = serialNo;
			return openOneDevice(index);
		}
	}

	public boolean openOneDevice(int index) {
		synchronized (usbSearchLock) {
			closeDevice();
			// A null serial is replaced by an empty string, and that replacement is stored back
			// into deviceData.
			if (deviceData.serialNumber == null) {
				deviceData.serialNumber = "";
			}
			handle = super.openUsb(deviceData.vendorId, index,
					deviceData.serialNumber, matchers, matchers.length / 2);

			return handle != DeviceUsb.HANDLE_INVALID;
		}
	}
	
    /**
     * Picks the install-filter executable from PROCESSOR_ARCHITEW6432 (set only for a 32-bit
     * process on 64-bit Windows), else from PROCESSOR_ARCHITECTURE. Values other than x86, ia64
     * and amd64 do nothing. Start-Process with -verb RunAs asks for elevation.
     */
    public void InstallLibUSBDriver(){
    	String os_archit = System.getenv("PROCESSOR_ARCHITEW6432");
    	if (os_archit == null)
    		os_archit = System.getenv().getOrDefault("PROCESSOR_ARCHITECTURE", "");
		System.out.println("os archit=" + os_archit);
		if(os_archit.toLowerCase().equals("x86")){
			// The executable path is relative, so it resolves against the JVM's working directory,
			// where the libUSB_driver folder must be.
			String []cmdArray_x86 ={"powershell.exe", "Start-Process", ".\\libUSB_driver\\install-filter-x86.exe", "install, --device=HID\\Vid_06da.Pid_ffff", "-verb", "RunAs"};	
			processCMD(cmdArray_x86);
		}
		else if(os_archit.toLowerCase().equals("ia64")){
			String []cmdArray_ia64 = {"powershell.exe", "Start-Process", ".\\libUSB_driver\\install-filter-ia64.exe", "install, --device=HID\\Vid_06da.Pid_ffff", "-verb", "RunAs"};	
			processCMD(cmdArray_ia64);
		}
		else if(os_archit.toLowerCase().equals("amd64")){
			String []cmdArray_amd64 ={"powershell.exe", "Start-Process", ".\\libUSB_driver\\install-filter-amd64.exe", "install, --device=HID\\Vid_06da.Pid_ffff", "-verb", "RunAs"};	
			processCMD(cmdArray_amd64);
		}
    }
    /**
     * The process is started but not waited on or read from. A launch failure only prints a stack
     * trace, so callers cannot detect it.
     */
    private static void processCMD(String []cmdArray)
    {
    	try {
			ProcessBuilder pb = new ProcessBuilder(cmdArray);
			pb.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
	
    public static void main(String[] args) throws Exception {
    	DeviceUsb usb = new DeviceUsb();
    	String osName = System.getProperty("os.name");   
		System.out.println("os name="+osName);
		// XP and 2003 skip the install; on those systems LibUsb loads hidpd rather than
		// libUSB_Win.
		if(osName.toLowerCase().contains("windows") && 
				!osName.toLowerCase().contains("xp") && !osName.contains("2003")){
	    	usb.InstallLibUSBDriver();
	        try {
	        	// A fixed 5 s pause, because processCMD returns as soon as the installer has been
	        	// launched.
	        	Thread.sleep(5000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
        int MAX_DEVICES = 32;
		XCPDeviceData datas[] = new XCPDeviceData[MAX_DEVICES];
		// Each of the 32 slots holds an object before the search, so entries below the returned
		// count can be read without null checks.
		for (int i = 0; i < datas.length; i++)
			datas[i] = new XCPDeviceData();
		
		int number = usb.findUsb(datas, MAX_DEVICES, matchers, matchers.length/2);
		System.out.println("readFromUsb,number="+number);
		for (int i=0; i<number; i++){
			System.out.println("readFromUsb read, vendorId="+datas[i].vendorId + ",serialNo="+ datas[i].serialNumber);
        	// openOneDevice(i) uses this instance's own deviceData, from the no-argument
        	// constructor, not datas[i]. Only the index i differs between iterations.
        	boolean usbopen = usb.openOneDevice(i);
        	System.out.println("i= "+i + " usbopen="+usbopen);
        	byte[] desc = new byte[40960];
        	// len is -1 when the open above failed.
        	int len = usb.getReportDesc(desc, desc.length);
        	System.out.println("i= "+i + "report length ="+len);
		}
        
        
	}
	
}
