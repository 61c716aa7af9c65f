package CROSS.local.interf;

public interface IL17TrayIcon {

	enum operations {
		/**
		 * Every name must start with "OP_", because exportDB sends the rest as the L17 operation.
		 */
		OP_EXPORT
	}

	void shutdown(boolean force);

	// ends the L17 process that an operation started, if it still runs
	void cancelL17();
}
