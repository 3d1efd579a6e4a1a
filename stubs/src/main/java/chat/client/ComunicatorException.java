package chat.client;

/**
 * Stand-in for the maker's chat client library: a failed command or connection.
 */
public class ComunicatorException extends Exception {

	private static final long serialVersionUID = 1L;

	public ComunicatorException(String message) {
		super(message);
	}

	public ComunicatorException(String message, Throwable cause) {
		super(message, cause);
	}

}
