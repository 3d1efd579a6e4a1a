package chat.commands.conversation;

import chat.commands.user.RegisterUser;

/**
 * Stand-in for the maker's chat client library: a message said in a conversation. The type is
 * "text" or "file"; a file's extraId is its transaction id.
 */
public class NewMessage {

	public String message;
	public RegisterUser user;
	public String type;
	public Long extraId;

	public NewMessage(String message, RegisterUser user, String type, Long extraId) {
		this.message = message;
		this.user = user;
		this.type = type;
		this.extraId = extraId;
	}

}
