package CROSS.global;

import CROSS.log.LogInit;

import java.io.Closeable;

import org.apache.logging.log4j.Logger;

public final class Streams {
	static final Logger LOGGER = LogInit.getLogger();

	private Streams() {
	}

	// closes quietly; returns null for the caller to clear its reference
	public static <T extends Closeable> T close(final T c) {
		if (c != null) {
			try {
				c.close();
			} catch (final Throwable e) {
				LOGGER.debug("close failed", e);
			}
		}
		return null;
	}
}
