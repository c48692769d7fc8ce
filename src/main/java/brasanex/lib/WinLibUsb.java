/*
 * Drives the hidpd native library directly through a handle-based API, separately from LibUsb; the
 * static initializer loads that library when the class is first used. main enumerates matching
 * devices and, for each, creates a handle and connects it. It then parses and prints the report
 * descriptor's value caps, writes one value and polls three values once a second. The matcher
 * pairs are the same as in DeviceUsb.
 */
package brasanex.lib;

import java.util.ArrayList;

import brasanex.serial.xcp.XCPData;
import brasanex.serial.xcp.XCPDeviceData;
import brasanex.shut.parser.win.HIDP_VALUE_CAPS;
import brasanex.shut.parser.win.WinHIDParser;

public class WinLibUsb
{
    /**
     * A zero returned by createHandle means no handle was created, and main skips that device.
     */
    private static final long INVALID_HANDLE = 0;
    static{
    	System.loadLibrary("hidpd");
    }
	// vendor id / product id pairs
	private static final short[] matchers = new short[]{
		1754, -1, 1426, -1,
		1123, -1, 11878, 0
	};

    /**
     * main calls these in the order findUsb, createHandle, connect, then descriptor and value
     * calls on the same handle.
     */
    protected native int findUsb(XCPDeviceData datas[], int maxCount, short matchers[], int matcherNum);
    protected native long createHandle();
    protected native int connect(int vendorId, int index, String serialNumber, long handle);
    protected native int disconnect(long  handle);
    protected native int getValue(long handle, int index, XCPData data);
    protected native boolean expiredAllData(long handle);  
    protected native int setValue(long handle, int index, int value);
    protected native int getString(long handle, int stringId, byte[] name, int nameLength);
    protected native int getReportDesc(long handle, byte[] desc, int descLen); 
    protected native int getReport(long handle, byte[] data, int dataLen);
    protected native int getEntry(long handle, byte[] entry, int entrySize);
    protected native int getDelay();
    protected native void setDelay(int millis);
    
    public static void main(String argv[]) {
    	try{
	        WinLibUsb usb = new WinLibUsb();
			int MAX_DEVICES = 32;
			XCPDeviceData datas[] = new XCPDeviceData[MAX_DEVICES];
			for (int i = 0; i < datas.length; i++)
				datas[i] = new XCPDeviceData();
			
			int number = usb.findUsb(datas, MAX_DEVICES, matchers, matchers.length/2);
			System.out.println("readFromUsb,number="+number);
			for (int i=0; i<number; i++){
				System.out.println("readFromUsb read, vendorId="+datas[i].vendorId + ",serialNo="+ datas[i].serialNumber);
        		long handle = usb.createHandle();
        		System.out.println("handle=" + handle);
        		if (handle != INVALID_HANDLE){
        			// Each device is connected with index 0 and its own vendor id and serial.
        			// rcode is only printed; the calls that follow run whatever its value.
        			int rcode = usb.connect(datas[i].vendorId, 0, datas[i].serialNumber, handle);
        			System.out.println("rcode=" + rcode);
        			byte[] desc = new byte[40960];
        			int len = usb.getReportDesc(handle, desc, desc.length);
        			WinHIDParser parser = new WinHIDParser();
        			parser.parse(desc);
        			// The list is raw, so each element is cast to HIDP_VALUE_CAPS when printed.
        			ArrayList caps = parser.getValueCaps();
        			System.out.println("valueCaps size=" + caps.size() + 
						"report desc length=" + len);
        			for(int j=0; j<caps.size(); j++){
        				HIDP_VALUE_CAPS cap = (HIDP_VALUE_CAPS)caps.get(j);
        				System.out.println(cap.toString());
        			}
        			boolean expired = usb.expiredAllData(handle);
        			System.out.println("expiredAllData " + expired);
        			XCPData xcpData = new XCPData();
        			// One XCPData with varType 2 is reused for every read, so each print shows the
        			// value just read into it.
        			xcpData.varType = 2;
        			
        			// The printed labels below are the only meaning the code gives to indices 95,
        			// 33 and 107.
        			int ret = usb.setValue(handle, 85, 3);
        			System.out.println("setValue:" + ret);
        			
        			boolean polling = true;
        			// polling is never set to false, so this loop repeats once per second until
        			// the process is stopped.
        			while(polling){
        				expired = usb.expiredAllData(handle);
        				int rtn = usb.getValue(handle, 95, xcpData);
        				System.out.println("PWRCONV_INPUT1_PHASE1_VOLTAGE:"+rtn + ":"+xcpData.getLongValue());
        				rtn = usb.getValue(handle, 33, xcpData);
        				System.out.println("POWERCONVERTER_INPUT1_VOLTAGEOUTOFRANGE:"+rtn + ":"+xcpData.getLongValue());
        				rtn = usb.getValue(handle, 107, xcpData);
        				System.out.println("POWERCONVERTER_OUTPUT_PHASE1_VOLTAGE:"+rtn + ":"+xcpData.getLongValue());
        				// An interrupted sleep is ignored and polling continues.
        				try {
        					Thread.sleep(1000);
        				} catch (Exception e) {
        				}
        			}

        			usb.disconnect(handle);
        			handle = INVALID_HANDLE ;
        		}
			}
    	}catch(Exception ex){
    		// Any exception from the demo, including from native calls that throw, is printed and
    		// ends main.
    		ex.printStackTrace();
    	}
	}
}
