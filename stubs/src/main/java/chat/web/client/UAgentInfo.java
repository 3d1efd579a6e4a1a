package chat.web.client;

/**
 * Stand-in for the maker's chat web-client user agent detector.
 */
public class UAgentInfo {

	private String userAgent;

	public UAgentInfo(String userAgent, String httpAccept) {
		this.userAgent = userAgent == null ? "" : userAgent.toLowerCase();
	}

	public boolean detectAndroid() {
		return userAgent.contains("android");
	}

}
