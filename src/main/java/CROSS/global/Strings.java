package CROSS.global;

import java.util.stream.Collectors;

public final class Strings {

	private Strings() {
	}

	// the caller's stack, at most n frames, on one line
	public static String shortStackTrace(final int n) {
		// skip(1) drops this method's own frame, so the first frame is the caller; a negative n
		// makes limit throw IllegalArgumentException.
		return StackWalker.getInstance().walk(s -> s.skip(1).limit(n)
				.map(StackWalker.StackFrame::toString).collect(Collectors.joining(" < ")));
	}

	// a blank in every empty '|' field, so that split("\\|") keeps it
	public static String pad4split(final String s) {
		// The lookahead leaves the second '|' in place, so "a|||b" becomes "a| | |b"; a leading or
		// trailing empty field is not padded.
		return s.replaceAll("\\|(?=\\|)", "| ");
	}

	public static void trimAry(final String[] ary) {
		for (int i = 0; i < ary.length; i++) {
			if (ary[i] != null) {
				ary[i] = ary[i].trim();
			}
		}
	}

	public static String aryToString(final String[] ary, final String sep) {
		// A null element appears as "null".
		return String.join(sep, ary);
	}
}
