package brasanex.shut.parser.win;

/**
 * One value of a HID report, with the members of the Windows HIDP_VALUE_CAPS structure that
 * WinHIDParser fills. reportType numbers the reports as HIDP_REPORT_TYPE: 0 input, 1 output,
 * 2 feature.
 */
public class HIDP_VALUE_CAPS {

	public int reportType;
	public int reportID;
	public int usagePage;
	public int usage;
	public int linkUsagePage;
	public int linkUsage;
	public int bitSize;
	public int reportCount;
	public int logicalMin;
	public int logicalMax;
	public int physicalMin;
	public int physicalMax;
	public int unitsExp;
	public int units;

	public String toString() {
		return "reportType=" + reportType + " reportID=" + reportID + " usagePage=" + usagePage
				+ " usage=" + usage + " linkUsagePage=" + linkUsagePage + " linkUsage=" + linkUsage
				+ " bitSize=" + bitSize + " reportCount=" + reportCount + " logicalMin=" + logicalMin
				+ " logicalMax=" + logicalMax + " physicalMin=" + physicalMin + " physicalMax="
				+ physicalMax + " unitsExp=" + unitsExp + " units=" + units;
	}
}
