/*
 * Sets the os.name and os.version properties and checks how OSystem reads them, restoring both
 * afterwards.
 */
package brasanex.tool;

import static org.junit.Assert.*;

import org.junit.Test;

public class OSystemTest {

	@Test
	public void macVersionRule() {
		String name = System.getProperty("os.name"), version = System.getProperty("os.version");
		try {
			System.setProperty("os.name", "Mac OS X");
			System.setProperty("os.version", "10.15.7");
			assertTrue(OSystem.isMAC());
			// Minors are compared as numbers: 15 ≥ 5, although "15" sorts before "5" as text.
			assertTrue(OSystem.isUpperOrEqualVersion(10, 5));
			System.setProperty("os.version", "11.0");
			assertTrue(OSystem.isUpperOrEqualVersion(10, 5));
			System.setProperty("os.version", "10.4.11");
			// A minor of 4 is below 5, so version 10.4 fails.
			assertFalse(OSystem.isUpperOrEqualVersion(10, 5));
			System.setProperty("os.name", "Linux");
			assertFalse(OSystem.isMAC());
		} finally {
			System.setProperty("os.name", name);
			System.setProperty("os.version", version);
		}
	}
}
