/*
 * Tells whether the JVM's default locale is exactly en_US.
 */
package CROSS.L17.utilities;

import java.util.Locale;

public final class Util {

	private Util() {
	}

	public static boolean isClientConfiguredForEnUsLocale() {
		return Locale.getDefault().equals(Locale.US);
	}
}
