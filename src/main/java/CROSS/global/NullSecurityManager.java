package CROSS.global;

import java.security.Permission;

// A SecurityManager that permits everything
@SuppressWarnings("removal")
public final class NullSecurityManager extends SecurityManager {

	/**
	 * SecurityManager denies only by throwing, so returning normally permits every check.
	 */
	@Override
	public void checkPermission(final Permission perm) {
		// permitted
	}

	@Override
	public void checkPermission(final Permission perm, final Object context) {
		// permitted
	}
}
