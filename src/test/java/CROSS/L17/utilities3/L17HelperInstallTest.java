/*
 * Checks that INSTALL writes the settings file with the default L17 folder and deletes the
 * rebuilder launcher and reset.exe. It also checks that INSTALL starts no request-file listener: a
 * request written afterwards is still there 1.5 seconds later.
 */
package CROSS.L17.utilities3;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

// Runs in target/work, in a JVM of its own: the code's C:\... paths are file names there.
class L17HelperInstallTest {

	@Test
	void installWritesSettingsAndStartsNoListener() throws Exception {
		final Path settings = Paths.get("C:\\cross_jv\\L17Helper.cfg");
		final Path launcher = Paths.get("C:\\crossupd\\L17DBRebuilder.jar");
		final Path reset = Paths.get("C:\\L17\\reset.exe");
		final Path request = Paths.get("C:\\CROSSUPD\\REQUEST.TXT");
		Files.deleteIfExists(settings);
		Files.writeString(launcher, "");
		Files.writeString(reset, "");
		L17Helper.main(false, new String[] { "INSTALL", "ONLINE" }, false);
		// Properties.store escapes ':' and '\', so C:\L17\ appears in the file as C\:\\L17\\.
		assertTrue(Files.readString(settings).contains("L17PATH=C\\:\\\\L17\\\\"));
		assertFalse(Files.exists(launcher));
		assertFalse(Files.exists(reset));
		Files.writeString(request, "STARTUP|SILENT\n");
		Thread.sleep(1500);
		assertTrue(Files.exists(request));
		Files.delete(request);
	}
}
