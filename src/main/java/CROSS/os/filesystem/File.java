/*
 * Extends java.io.File with static and instance wrappers around exists, delete, move and a
 * one-line read. Each wrapper catches every Throwable, logs it, and returns false or "" instead,
 * so callers test the result rather than handle exceptions. The instance methods pass this to the
 * static ones.
 */
package CROSS.os.filesystem;

import CROSS.log.LogInit;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.logging.log4j.Logger;

// "safe" methods never throw: false on any error, logged
public class File extends java.io.File {
	static final Logger LOGGER = LogInit.getLogger();

	private static final long serialVersionUID = 1L;

	public File(final String pathname) {
		super(pathname);
	}

	public static boolean safeExists(final java.io.File f, final boolean verbose) {
		// A null file throws NullPointerException here and so gives false, logged as an error.
		try {
			final boolean exists = f.exists();
			if (verbose) {
				LOGGER.info("exists({})=={}", f, exists);
			}
			return exists;
		} catch (final Throwable e) {
			LOGGER.error("exists({})", f, e);
			return false;
		}
	}

	public boolean safeExists(final boolean verbose) {
		return safeExists(this, verbose);
	}

	public static boolean safeDelete(final java.io.File f) {
		try {
			return f.delete();
		} catch (final Throwable e) {
			LOGGER.error("delete({})", f, e);
			return false;
		}
	}

	public static boolean safeDelete(final String path) {
		return safeDelete(new java.io.File(path));
	}

	public boolean safeDelete() {
		return safeDelete(this);
	}

	// replaces an existing target
	public boolean safeRenameTo(final java.io.File dest) {
		try {
			// Uses Files.move with REPLACE_EXISTING, which overwrites an existing target and gives
			// a logged cause on failure.
			Files.move(toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (final Throwable e) {
			LOGGER.error("rename({}, {})", this, dest, e);
			return false;
		}
	}

	// the first line, or "" when missing or unreadable
	public static String readSingleLineFileNoNull(final java.io.File f) {
		// Only the first line is read. An empty file gives "" just as a missing or unreadable one
		// does, and those errors are logged at debug level only.
		try (BufferedReader in = new BufferedReader(new FileReader(f))) {
			final String line = in.readLine();
			return line == null ? "" : line;
		} catch (final Throwable e) {
			LOGGER.debug("read({})", f, e);
			return "";
		}
	}
}
