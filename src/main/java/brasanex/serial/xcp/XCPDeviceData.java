package brasanex.serial.xcp;

/**
 * One device found by the native findUsb, which fills both fields.
 */
public class XCPDeviceData {

	public int vendorId;
	public String serialNumber;
}
