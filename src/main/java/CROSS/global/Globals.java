/*
 * Forwards tray messages to L17HelperTrayIcon, which logs each one and shows it when a tray icon
 * exists.
 */
package CROSS.global;

import CROSS.L17.utilities2.L17HelperTrayIcon;

import java.awt.TrayIcon;

public final class Globals {

	private Globals() {
	}

	public static void displayTIMsg(final String caption, final String text,
			final TrayIcon.MessageType type) {
		L17HelperTrayIcon.displayTrayIconMsg(caption, text, type);
	}
}
