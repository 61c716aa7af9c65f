/*
 * Gives L17.EXE in the configured L17 folder its run permission, logging a warning when that
 * fails. It also ends L17 work by cancelling the tray helper's own L17 process and then running
 * taskkill on ntvdm.exe, logging any failure there instead of throwing it.
 */
package CROSS.L17.utilities;

import CROSS.client.Os;
import CROSS.concurrent.SingletonHelper;
import CROSS.log.LogInit;

import java.io.File;

import org.apache.logging.log4j.Logger;

public final class ConfigureStartupsAndAuthority {
	static final Logger LOGGER = LogInit.getLogger();

	private ConfigureStartupsAndAuthority() {
	}

	// gives L17.EXE in the L17 folder its run permission
	public static void allowL17ToRun() {
		final File l17 = new File(SystemCheck.getL17Path() + "L17.EXE");
		if (!l17.setExecutable(true)) {
			LOGGER.warn("Cannot allow {} to run", l17);
		}
	}

	// ends running L17 clients
	public static void unloadL17clients(final String l17Path, final boolean force) {
		LOGGER.info("unloadL17clients({}, force={})", l17Path, force);
		// Getting the UI instance builds the tray helper on first use, so this works even before
		// any tray message was shown.
		SingletonHelper.getUIInstance().cancelL17();
		try {
			Os.taskkill_ElevateIfNeeded("ntvdm.exe", null, force);
		} catch (final Throwable e) {
			LOGGER.error("Cannot end ntvdm.exe", e);
		}
	}
}
