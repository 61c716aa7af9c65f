/*
 * Holds one App instance created when the class loads. initShutdownDetection registers the given
 * caller as a JVM shutdown hook, run on normal exit or Ctrl-C; each call adds one more hook, and
 * debug and installing are only logged.
 */
package CROSS.global.app;

import CROSS.global.SignalHandledCaller;
import CROSS.log.LogInit;

import org.apache.logging.log4j.Logger;

public final class App {
	static final Logger LOGGER = LogInit.getLogger();

	private static final App app = new App();

	private App() {
	}

	public static App getApp() {
		return app;
	}

	// runs the caller when the program is stopped (Ctrl-C, SIGTERM)
	public void initShutdownDetection(final boolean debug, final SignalHandledCaller caller,
			final boolean installing) {
		LOGGER.info("initShutdownDetection(debug={}, installing={})", debug, installing);
		Runtime.getRuntime().addShutdownHook(new Thread(caller, "SignalHandledCaller"));
	}
}
