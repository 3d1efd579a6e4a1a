package chat.commands.conversation.request;

/**
 * Stand-in for the maker's chat client library: the project names this type only in a callback
 * that the stand-in never calls.
 */
public class ConversationRequest {
}
