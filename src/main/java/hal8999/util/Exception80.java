package hal8999.util;

import java.io.File;

/**
 * The exception of the converters and the player: its message names where it arose, what went
 * wrong, and the file or script line concerned, one per line.
 */
public final class Exception80 extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param at where the error arose (null: not named)
	 * @param message what went wrong
	 */
	public Exception80(String at, String message) {
		this(at, message, null);
	}

	/**
	 * @param at where the error arose (null: not named)
	 * @param message what went wrong
	 * @param where the file or script line concerned (null: none)
	 */
	public Exception80(String at, String message, Object where) {
		super(compose(at, message, where));
	}

	/**
	 * @param at where the error arose
	 * @param cause the exception caught there
	 */
	public Exception80(String at, Exception cause) {
		this(at, cause, null);
	}

	/**
	 * @param at where the error arose
	 * @param cause the exception caught there
	 * @param where the file or script line concerned (null: none)
	 */
	public Exception80(String at, Exception cause, Object where) {
		super(compose(at, Utilities80.getErrMessage(cause), where), cause);
	}

	/**
	 * The place is a File here: with an Object, new Exception80(null, "text") would be ambiguous.
	 * @param cause an error of a called converter
	 * @param where the file that was being read
	 */
	public Exception80(Exception80 cause, File where) {
		super(compose(null, cause.getMessage(), where), cause);
	}

	private static String compose(String at, String message, Object where) {
		StringBuffer text = new StringBuffer();
		if (at != null) {
			text.append(at).append(" : ");
		}
		text.append(message);
		if (where instanceof File) {
			text.append("\nFile : ").append(((File) where).getPath());
		}
		else if (where != null) {
			text.append("\n").append(where);
		}
		return text.toString();
	}
}
