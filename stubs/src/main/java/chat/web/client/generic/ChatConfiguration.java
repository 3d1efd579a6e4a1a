package chat.web.client.generic;

/**
 * Stand-in for the maker's chat web-client configuration: only where the class is loaded from is
 * used, to find the web application's folder.
 */
public class ChatConfiguration {
}
