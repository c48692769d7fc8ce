package brasanex.serial.xcp;

/**
 * One value read from a device. The native getValue fills longValue.
 */
public class XCPData {

	public int varType;
	public long longValue;

	public long getLongValue() {
		return longValue;
	}
}
