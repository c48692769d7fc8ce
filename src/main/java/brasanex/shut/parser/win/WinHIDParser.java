package brasanex.shut.parser.win;

import java.util.ArrayList;

/**
 * Parses a USB HID report descriptor (HID 1.11 item format) into value caps, as Windows reports
 * them: one per usage of each data, variable Input, Output or Feature item wider than one bit.
 */
public class WinHIDParser {

	private static final int MAIN = 0, GLOBAL = 1, LOCAL = 2;
	private static final int INPUT = 8, OUTPUT = 9, COLLECTION = 10, FEATURE = 11,
			END_COLLECTION = 12;

	private ArrayList valueCaps = new ArrayList();

	/**
	 * Walks every item of desc. Long items and items of no use here are skipped; zero bytes after
	 * the descriptor are such items.
	 */
	public void parse(byte[] desc) {
		valueCaps = new ArrayList();
		// Global items by tag: usage page, logical min/max, physical min/max, unit exponent,
		// unit, report size, report id, report count.
		int[] global = new int[10];
		ArrayList<Integer> usages = new ArrayList<Integer>();
		ArrayList<Integer> collections = new ArrayList<Integer>();
		int i = 0;
		while (i < desc.length) {
			int prefix = desc[i] & 0xFF;
			if (prefix == 0xFE) {
				i += 3 + (i + 1 < desc.length ? desc[i + 1] & 0xFF : 0);
				continue;
			}
			int size = (prefix & 3) == 3 ? 4 : prefix & 3;
			int type = (prefix >> 2) & 3, tag = prefix >> 4;
			if (i + size >= desc.length)
				break;
			int data = 0;
			for (int k = size; k > 0; k--)
				data = data << 8 | desc[i + k] & 0xFF;
			i += 1 + size;
			if (type == GLOBAL && tag < global.length) {
				// Minimum and maximum are signed at their own size.
				boolean signed = tag >= 1 && tag <= 4 && size > 0;
				global[tag] = signed ? data << (32 - 8 * size) >> (32 - 8 * size) : data;
			} else if (type == LOCAL && tag == 0) {
				usages.add(size == 4 ? data : global[0] << 16 | data);
			} else if (type == MAIN) {
				if (tag == COLLECTION)
					collections.add(usages.isEmpty() ? 0 : usages.get(0));
				else if (tag == END_COLLECTION && !collections.isEmpty())
					collections.remove(collections.size() - 1);
				else if ((tag == INPUT || tag == OUTPUT || tag == FEATURE) && (data & 3) == 2
						&& global[7] > 1)
					addCaps(tag == INPUT ? 0 : tag == OUTPUT ? 1 : 2, global, usages,
							collections.isEmpty() ? 0 : collections.get(collections.size() - 1));
				usages.clear();
			}
		}
	}

	/**
	 * One cap a usage, each of one value; the last usage's cap takes the values left over.
	 */
	private void addCaps(int reportType, int[] global, ArrayList<Integer> usages, int link) {
		int count = Math.max(1, Math.min(usages.size(), global[9]));
		for (int k = 0; k < count; k++) {
			int usage = k < usages.size() ? usages.get(k) : 0;
			HIDP_VALUE_CAPS cap = new HIDP_VALUE_CAPS();
			cap.reportType = reportType;
			cap.usagePage = usage >>> 16;
			cap.usage = usage & 0xFFFF;
			cap.linkUsagePage = link >>> 16;
			cap.linkUsage = link & 0xFFFF;
			cap.logicalMin = global[1];
			cap.logicalMax = global[2];
			cap.physicalMin = global[3];
			cap.physicalMax = global[4];
			cap.unitsExp = global[5];
			cap.units = global[6];
			cap.bitSize = global[7];
			cap.reportID = global[8];
			cap.reportCount = k == count - 1 ? global[9] - k : 1;
			valueCaps.add(cap);
		}
	}

	public ArrayList getValueCaps() {
		return valueCaps;
	}
}
