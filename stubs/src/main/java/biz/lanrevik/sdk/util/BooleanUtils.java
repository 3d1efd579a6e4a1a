package biz.lanrevik.sdk.util;

/**
 * Stand-in for the maker's SDK boolean helpers.
 */
public class BooleanUtils {

	public static boolean isTrue(String value) {
		return Boolean.parseBoolean(value == null ? null : value.trim());
	}

	public static String toString(boolean value) {
		return Boolean.toString(value);
	}

}
