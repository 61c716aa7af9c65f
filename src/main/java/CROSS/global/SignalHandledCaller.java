package CROSS.global;

import CROSS.log.LogInit;

import org.apache.logging.log4j.Logger;

// Run once a stop signal is handled: marks the program as shutting down
public final class SignalHandledCaller implements Runnable {
	static final Logger LOGGER = LogInit.getLogger();

	@Override
	public void run() {
		LOGGER.warn("Stop signal handled--shutting down");
		// Only sets the flag; work stops where code polls isShuttingDown or calls mesleep with
		// checkShutdown.
		Threading.setShuttingDown(true);
	}
}
