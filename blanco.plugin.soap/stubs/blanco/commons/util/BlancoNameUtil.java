/*
 * Stand-in for BlancoNameUtil of the outside library blanco.commons.util, which is not used
 * here: only the members that the plugin calls, written from their callers.
 */
package blanco.commons.util;

/**
 * Checks of names.
 */
public class BlancoNameUtil {
	/**
	 * The characters that a file name may not hold.
	 */
	private static final String INVALID_FILE_NAME_CHARS = "\\/:*?\"<>|";

	/**
	 * Check whether the file name holds none of the invalid characters.
	 * 
	 * @param fileName The file name.
	 * @return true if the name can be used as a file name.
	 */
	public static boolean isValidFileName(final String fileName) {
		for (int index = 0; index < fileName.length(); index++) {
			if (INVALID_FILE_NAME_CHARS.indexOf(fileName.charAt(index)) >= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Get the characters that a file name may not hold.
	 * 
	 * @return The invalid characters.
	 */
	public static String invalidFileNameChar() {
		return INVALID_FILE_NAME_CHARS;
	}
}
