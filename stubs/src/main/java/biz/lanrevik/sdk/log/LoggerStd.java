package biz.lanrevik.sdk.log;

/**
 * Stand-in for the maker's SDK logger: writes to standard error.
 */
public class LoggerStd {

	public static void logFatal(String message) {
		System.err.println("FATAL " + message);
	}

}
