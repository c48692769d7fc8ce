package brasanex.tool;

/**
 * Small helpers shared by the device classes.
 */
public class Tool {

	/**
	 * Sleeps for millis milliseconds. An interruption ends the sleep early without throwing.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
