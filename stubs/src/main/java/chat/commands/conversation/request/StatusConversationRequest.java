package chat.commands.conversation.request;

/**
 * Stand-in for the maker's chat client library: asks the state of a conversation request. The
 * answer fills status (0 waiting, 2 accepted, 3 rejected, -2 unknown) and, once accepted, the
 * conversation id.
 */
public class StatusConversationRequest {

	public Long requestId;
	public Integer status;
	public Long conversationId;

	public StatusConversationRequest(Long requestId) {
		this.requestId = requestId;
	}

}
