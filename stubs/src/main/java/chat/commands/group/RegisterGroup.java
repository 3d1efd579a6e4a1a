package chat.commands.group;

/**
 * Stand-in for the maker's chat client library: a group of the chat server.
 */
public class RegisterGroup {

	public Long id;
	public String name;

	public RegisterGroup(Long id, String name) {
		this.id = id;
		this.name = name;
	}

}
