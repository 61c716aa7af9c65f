/*
 * Process-wide thread flags and helpers. There are two flags: shutting down, which
 * SignalHandledCaller sets, and request-handler exit, both volatile so every thread sees changes
 * without locking. The class also offers a lazily created single-thread scheduler, a sleep that
 * reports whether the caller should stop, and diagnostics that log or interrupt every live thread.
 */
package CROSS.global;

import CROSS.log.LogInit;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.logging.log4j.Logger;

public final class Threading {
	static final Logger LOGGER = LogInit.getLogger();

	private static volatile boolean shuttingDown = false;

	private static volatile boolean requestHandlerExit = false;

	private static ScheduledExecutorService timedExecutor = null;

	private Threading() {
	}

	public static synchronized ScheduledExecutorService getTimedExecutor() {
		if (timedExecutor == null) {
			timedExecutor = Executors.newSingleThreadScheduledExecutor();
		}
		return timedExecutor;
	}

	// Sleeps; true when the sleep was interrupted (unless ignoreInterrupt) or, with
	// checkShutdown, when the program is shutting down.
	public static boolean mesleep(final long millis, final boolean ignoreInterrupt,
			final boolean checkShutdown) {
		// The shutdown flag is checked before and after sleeping, so a shutdown that starts during
		// the sleep is still reported. With checkShutdown false, only an interrupt can make this
		// return true.
		if (checkShutdown && shuttingDown) {
			return true;
		}
		try {
			Thread.sleep(millis);
		} catch (final InterruptedException e) {
			// With ignoreInterrupt set, the interrupt is swallowed: the flag stays cleared and the
			// sleep simply ends early.
			if (!ignoreInterrupt) {
				Thread.currentThread().interrupt();
				return true;
			}
		}
		return checkShutdown && shuttingDown;
	}

	public static boolean isShuttingDown() {
		return shuttingDown;
	}

	public static void setShuttingDown(final boolean b) {
		shuttingDown = b;
	}

	public static void setRequestHandlerExit(final boolean b) {
		requestHandlerExit = b;
	}

	public static boolean signallingRequestHandlerExit() {
		return requestHandlerExit;
	}

	public static void dumpAllStackTraces() {
		for (final Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			final StringBuilder sb = new StringBuilder();
			for (final StackTraceElement el : e.getValue()) {
				sb.append("\n\tat ").append(el);
			}
			LOGGER.info("Thread {} ({}):{}", e.getKey().getName(), e.getKey().getState(), sb);
		}
	}

	public static void interruptAllThreads(final boolean includeCurrent) {
		for (final Thread t : Thread.getAllStackTraces().keySet()) {
			if (includeCurrent || t != Thread.currentThread()) {
				t.interrupt();
			}
		}
	}
}
