package biz.lanrevik.sdk.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the maker's SDK string helpers.
 */
public class StringUtil {

	/** True when any of the values is null or empty. */
	public static boolean isEmpty(String... values) {
		if (values == null) {
			return true;
		}
		for (String value : values) {
			if (value == null || value.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public static boolean notEmpty(String value) {
		return !isEmpty(value);
	}

	/** The trimmed parts of the text between separators; null for null text. */
	public static String[] split(String text, String separator) {
		if (text == null) {
			return null;
		}
		String[] parts = text.split(java.util.regex.Pattern.quote(separator));
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		return parts;
	}

	public static String toString(Object value) {
		return value == null ? null : value.toString();
	}

	/** The throwable with its stack trace. */
	public static String toString(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer, true));
		return writer.toString();
	}

}
