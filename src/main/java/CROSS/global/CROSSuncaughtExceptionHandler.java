/*
 * Logs, with the thread name and stack trace, any exception that ends a thread lacking its own
 * handler, once setDefaultUncaughtExceptionHandler installs it as the JVM-wide default.
 */
package CROSS.global;

import CROSS.log.LogInit;

import org.apache.logging.log4j.Logger;

public final class CROSSuncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	static final Logger LOGGER = LogInit.getLogger();

	public static void setDefaultUncaughtExceptionHandler() {
		Thread.setDefaultUncaughtExceptionHandler(new CROSSuncaughtExceptionHandler());
	}

	@Override
	public void uncaughtException(final Thread t, final Throwable e) {
		LOGGER.error("Uncaught exception in thread {}", t.getName(), e);
	}
}
