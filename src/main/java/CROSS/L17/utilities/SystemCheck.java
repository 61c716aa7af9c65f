/*
 * Holds the helper's host settings (the L17 folder, driveL and Server), read from and written to a
 * properties file under C:\cross_jv. getL17Path loads the file lazily on its first call.
 * loadSystemConfigSettings rereads it every time it is called, keeping the current driveL and
 * Server as defaults for missing keys. setInstallConfig stores the current values, loading them
 * first if the path was never read.
 */
package CROSS.L17.utilities;

import CROSS.log.LogInit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.logging.log4j.Logger;

public final class SystemCheck {
	static final Logger LOGGER = LogInit.getLogger();

	private static final String CONFIG = "C:\\cross_jv\\L17Helper.cfg";

	public static String driveL = "";

	public static String Server = "localhost";

	private static String l17Path = null;

	private SystemCheck() {
	}

	public static synchronized String getL17Path() {
		if (l17Path == null) {
			loadSystemConfigSettings();
		}
		return l17Path;
	}

	// loads the settings; returns the L17 folder
	public static synchronized String loadSystemConfigSettings() {
		final Properties p = new Properties();
		if (new File(CONFIG).exists()) {
			try (InputStream in = new FileInputStream(CONFIG)) {
				p.load(in);
			} catch (final Throwable e) {
				LOGGER.error("Cannot read {}", CONFIG, e);
			}
		}
		// A missing file or key gives C:\L17\. A value without a trailing backslash or separator
		// gets one, so callers can append "L17.EXE" directly; for example, D:\L17 becomes D:\L17\
		// where the separator is a backslash.
		String path = p.getProperty("L17PATH", "C:\\L17\\").trim();
		if (!path.endsWith("\\") && !path.endsWith(File.separator)) {
			path += File.separator;
		}
		l17Path = path;
		driveL = p.getProperty("DRIVEL", driveL).trim();
		Server = p.getProperty("SERVER", Server).trim();
		LOGGER.info("Settings: L17PATH={}, DRIVEL={}, SERVER={}", l17Path, driveL, Server);
		return l17Path;
	}

	public static synchronized void setInstallConfig() {
		final Properties p = new Properties();
		p.setProperty("L17PATH", getL17Path());
		p.setProperty("DRIVEL", driveL);
		p.setProperty("SERVER", Server);
		try (OutputStream out = new FileOutputStream(CONFIG)) {
			p.store(out, "L17Helper settings");
		} catch (final Throwable e) {
			LOGGER.error("Cannot write {}", CONFIG, e);
		}
	}

	// The registration file is licence data whose format this code doesn't hold: unregistered.
	public static int getMaxUserCount(final String regFile) {
		LOGGER.info("{}: unregistered", regFile);
		return 0;
	}
}
