/*
 * Lazily creates and hands out the program's single L17Helper, server request handler and tray UI.
 * Each one is built on its first call while the class lock is held, so concurrent callers share
 * one instance.
 */
package CROSS.concurrent;

import CROSS.L17.utilities2.L17HelperTrayIcon;
import CROSS.L17.utilities3.L17Helper;
import CROSS.local.interf.IL17TrayIcon;
import CROSS.log.LogInit;

import client.interf.IL17Helper;
import client.interf.IRequestHandlerServer;

import org.apache.logging.log4j.Logger;

public final class SingletonHelper {
	static final Logger LOGGER = LogInit.getLogger();

	private static L17Helper l17Helper = null;

	private static IRequestHandlerServer serverHandler = null;

	private static IL17TrayIcon uiInstance = null;

	private SingletonHelper() {
	}

	public static synchronized IL17Helper getL17Helper() {
		if (l17Helper == null) {
			l17Helper = L17Helper.newInstance();
		}
		return l17Helper;
	}

	public static synchronized IRequestHandlerServer getServerHandler() {
		if (serverHandler == null) {
			// This makes sure l17Helper is set, because the next line reads the field directly.
			// The listener is set up by each call that still finds serverHandler null.
			getL17Helper();
			serverHandler = l17Helper.setupServerListener();
		}
		return serverHandler;
	}

	public static synchronized IL17TrayIcon getUIInstance() {
		if (uiInstance == null) {
			uiInstance = new L17HelperTrayIcon();
		}
		return uiInstance;
	}
}
