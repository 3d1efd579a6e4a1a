package chat.commands.user;

/**
 * Stand-in for the maker's chat client library: a user of the chat server.
 */
public class RegisterUser {

	public Long id;
	public String displayName;

	public RegisterUser(Long id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}

}
