package CROSS.client;

import CROSS.log.LogInit;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

// Windows host calls
public final class Os {
	static final Logger LOGGER = LogInit.getLogger();

	private Os() {
	}

	private static boolean isWindows() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}

	public static boolean isVista_orBetter() {
		try {
			// An unparsable version such as "6.1.7601" throws and counts as false; "6.1" or "10.0"
			// compares as a number.
			return isWindows() && Double.parseDouble(System.getProperty("os.version", "0")) >= 6.0;
		} catch (final NumberFormatException e) {
			return false;
		}
	}

	// true when L17.EXE is not started through Windows' own ComSpec
	public static boolean isWine() {
		// Any non-Windows host counts here.
		return !isWindows();
	}

	// The command for this host: L17.EXE is started directly, program in cmd[0] and cmd[1] left
	// for the caller's argument.
	public static String[] optWINEenv(final String[] cmd) {
		return cmd;
	}

	public static String getComSpec() {
		final String comSpec = System.getenv("ComSpec");
		// Falls back to plain "cmd.exe", which is looked up on the PATH, when ComSpec is unset.
		return comSpec == null ? "cmd.exe" : comSpec;
	}

	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (final IOException e) {
			LOGGER.warn("getHostName", e);
			// UnknownHostException is an IOException, so an unresolvable local name gives
			// "LOCALHOST".
			return "LOCALHOST";
		}
	}

	// Starts cmd (null entries left out) in dir: below 0 returns at once, 0 waits until it ends,
	// above 0 waits at most that long. Null when it can't start.
	public static Process runtimeExec0(final String[] cmd, final int waitMillis, final File dir) {
		final List<String> command = new ArrayList<String>();
		for (final String s : cmd) {
			// Dropping null entries lets callers leave slots of the array empty.
			if (s != null) {
				command.add(s);
			}
		}
		try {
			// The child shares this JVM's console; a null dir means the current directory.
			final Process p = new ProcessBuilder(command).directory(dir).inheritIO().start();
			if (waitMillis == 0) {
				p.waitFor();
			} else if (waitMillis > 0) {
				// The timed wait can return while the process still runs; p is returned either
				// way.
				p.waitFor(waitMillis, TimeUnit.MILLISECONDS);
			}
			return p;
		} catch (final Throwable e) {
			// Any failure to start, including a missing program, gives null instead of an
			// exception.
			LOGGER.error("runtimeExec0({})", command, e);
			return null;
		}
	}

	// ends processes by image name with the system's taskkill; throws where there is none
	public static void taskkill_ElevateIfNeeded(final String image, final String user,
			final boolean force) throws IOException, InterruptedException {
		final List<String> command = new ArrayList<String>();
		command.add("taskkill");
		if (force) {
			command.add("/F");
		}
		if (user != null) {
			command.add("/U");
			command.add(user);
		}
		command.add("/IM");
		command.add(image);
		// Waits for taskkill, but its exit code is only logged, so no matching process is not an
		// error.
		final int ret = new ProcessBuilder(command).inheritIO().start().waitFor();
		LOGGER.info("{} returned {}", command, ret);
	}
}
