package brasanex.tool;

/**
 * Answers questions about the running operating system from the os.name and os.version
 * properties.
 */
public class OSystem {

	public static boolean isMAC() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}

	/**
	 * Reads os.version as major.minor (a missing minor is 0) and tells whether it is at least
	 * major.minor. A version that is not a number is never high enough.
	 */
	public static boolean isUpperOrEqualVersion(int major, int minor) {
		String[] parts = System.getProperty("os.version", "").split("\\.");
		try {
			int osMajor = Integer.parseInt(parts[0]);
			int osMinor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
			return osMajor > major || (osMajor == major && osMinor >= minor);
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
