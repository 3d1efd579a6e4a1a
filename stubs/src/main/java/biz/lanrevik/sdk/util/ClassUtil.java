package biz.lanrevik.sdk.util;

import java.io.File;

/**
 * Stand-in for the maker's SDK class helpers.
 */
public class ClassUtil {

	public static String getClassName(Class<?> type) {
		return type.getName();
	}

	/** The jar file or classes folder the class was loaded from. */
	public static String getFileClassLocation(Class<?> type) {
		try {
			return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		} catch (Exception e) {
			throw new IllegalStateException("No location for " + type.getName(), e);
		}
	}

}
