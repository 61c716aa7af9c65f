package CROSS.log;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LogInit {

	private LogInit() {
	}

	// the log4j logger named for the calling class
	public static Logger getLogger() {
		// Called from a static field initialiser, the caller is the declaring class, so each
		// logger is named after its own class.
		return LogManager.getLogger(
				StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
	}
}
