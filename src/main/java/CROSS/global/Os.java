package CROSS.global;

public final class Os {

	private Os() {
	}

	// the exit value; throws IllegalThreadStateException while the process still runs
	public static int resultOf(final Process p) {
		// Call it only after waitFor() or once isAlive() is false.
		return p.exitValue();
	}
}
