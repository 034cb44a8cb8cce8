package hal8999.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Helpers shared by the program: messages, file names and text encodings.
 */
public final class Utilities80 {

	private Utilities80() {}

	/**
	 * Prints the version of the running Java.
	 */
	public static void showJavaVersion() {
		System.out.println("Java " + System.getProperty("java.version")
			+ " (" + System.getProperty("java.vendor") + ") "
			+ System.getProperty("os.name") + " " + System.getProperty("os.arch"));
	}

	/**
	 * Reports an error that the program cannot go on from, and ends the program.
	 * @param exception the error
	 */
	public static void abend(Exception exception) {
		System.out.println(getErrMessage(exception, "Abnormal End"));
		exception.printStackTrace(System.out);
		System.exit(1);
	}

	/**
	 * @param exception the error
	 * @return the message for the error
	 */
	public static String getErrMessage(Exception exception) {
		return getErrMessage(exception, null);
	}

	/**
	 * @param exception the error (null: none)
	 * @param text what the error concerns (null: nothing)
	 * @return the message for the error and the text
	 */
	public static String getErrMessage(Exception exception, String text) {
		StringBuffer message = new StringBuffer("ERROR");
		if (exception != null) {
			message.append(" : ").append(exception.getClass().getName());
			if (exception.getMessage() != null) message.append(" : ").append(exception.getMessage());
		}
		if (text != null) message.append(" : ").append(text);
		return message.toString();
	}

	/**
	 * @param file a text file
	 * @return "UTF-8" when the file's bytes are valid UTF-8, else "MS932"
	 */
	public static String getEncoding(File file) throws IOException {
		byte[] data = new byte[(int) file.length()];
		InputStream in = new FileInputStream(file);
		try {
			int read = 0;
			while (read < data.length) {
				int size = in.read(data, read, data.length - read);
				if (size < 0) break;
				read += size;
			}
		}
		finally {
			in.close();
		}
		try {
			Charset.forName("UTF-8").newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(data));
			return "UTF-8";
		}
		catch (CharacterCodingException exception) {
			return "MS932";
		}
	}

	/**
	 * @param base the directory that a relative path is taken from
	 * @param path an absolute or relative path
	 * @return the canonical file
	 */
	public static File getCanonicalFile(String base, String path) throws IOException {
		File file = new File(path);
		if (!file.isAbsolute()) file = new File(base, path);
		return file.getCanonicalFile();
	}

	/**
	 * @param base the directory that a relative path is taken from
	 * @param path an absolute or relative path
	 * @return the canonical path
	 */
	public static String getCanonicalPath(String base, String path) throws IOException {
		return getCanonicalFile(base, path).getPath();
	}

	/**
	 * @param item "name=value" or "value"
	 * @return the value as a number ("rem=5" gives 5)
	 */
	public static int getInt(String item) throws NumberFormatException {
		return Integer.parseInt(item.substring(item.indexOf('=') + 1).trim());
	}
}
