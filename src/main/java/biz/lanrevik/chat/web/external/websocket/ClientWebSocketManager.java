/*
 * Routes traffic from chat client web sockets to the shared ExternalManager and its communicator.
 * connect registers a socket under a session id. processMessage then decodes each text frame, by
 * exact value or by prefix, and passes what follows the prefix to the matching communicator call.
 * disconnect unregisters the socket. The single instance carries an active flag that init and
 * shutdown toggle.
 */
package biz.lanrevik.chat.web.external.websocket;

import biz.lanrevik.chat.web.external.websocket.chat.ExternalComunicator;
import biz.lanrevik.chat.web.external.websocket.chat.ExternalManager;
import biz.lanrevik.chat.web.external.websocket.socket.WebSocketWrapper;
import biz.lanrevik.sdk.util.StringUtil;

import org.atmosphere.cpr.AtmosphereResponse;

public class ClientWebSocketManager {
	
	/**
	 * Exact-match commands compare the whole frame. The prefixed ones end with a colon, and the
	 * text after it is the payload.
	 */
	private static final String MSG_EXIT_CONVERSATION = "_exitConversation";
	private static final String MSG_SEND_REQUEST = "sendRequest";
	private static final String MSG_CONFIG_ID = "configId:";
	private static final String MSG_FORM_DATA = "_formData:";
	private static final String MSG_USER_MESSAGE = "_userMessage:";
	private static final String MSG_USER_FILE = "_userFile:";
	private static final String MSG_USER_ACCEPT_FILE = "_userAcceptFile:";
	private static final String MSG_USER_REJECT_FILE = "_userRejectFile:";

	private boolean active = false;

	private ClientWebSocketManager() {
		
	}

	private static ClientWebSocketManager instance = new ClientWebSocketManager();

	public static ClientWebSocketManager getInstance() {
		return instance;
	}

	public boolean isActive() {
		return active;
	}

	public void init() {
		this.active = true;
	}

	public void shutdown() {
		this.active = false;
	}

	public void connect(String sessionId, AtmosphereResponse socket) {
		WebSocketWrapper wrapper = new WebSocketWrapper(socket);
		ExternalManager.getInstance().addClientConnection(sessionId, wrapper);
	}

	public void disconnect(String sessionId, AtmosphereResponse socket) {	
		ExternalManager.getInstance().removeClientConnection(sessionId, socket);
	}

	/**
	 * Empty frames are dropped before the communicator sees them. Otherwise the response is first
	 * checked against the session through checkSessionWebSocket. The frame then goes to the first
	 * branch that matches, and unknown frames do nothing. For "_formData:a=1", addFormData
	 * receives "a=1".
	 */
	public void processMessage(String sessionId, String message, AtmosphereResponse response) {
		if (StringUtil.isEmpty(message)) {
			return;
		}

		ExternalComunicator comunicator = ExternalManager.getInstance().getComunicator();
		comunicator.checkSessionWebSocket(sessionId, response);

		// The id is cut out by the status manager's parser, which strips the same "configId:"
		// prefix. An id that is not loaded gives a null configuration, which is passed on as is.
		if (message.startsWith(MSG_CONFIG_ID)) {
			String configId = StatusWebSocketManager.getInstance().findConfigId(message);
			ConfigurationInformation configInfo = Configuration.getInstance().getConfiguration(configId);
			comunicator.setConfiguration(sessionId, configInfo);

		} else if (MSG_EXIT_CONVERSATION.equals(message)) {
			comunicator.exitConversation(sessionId);

		} else if (MSG_SEND_REQUEST.equals(message)) {
			comunicator.sendRequest(sessionId);

		} else if (message.startsWith(MSG_FORM_DATA)) {
			comunicator.addFormData(sessionId, message.substring(MSG_FORM_DATA.length()));

		} else if (message.startsWith(MSG_USER_FILE)) {
			comunicator.userFile(sessionId, message.substring(MSG_USER_FILE.length()));

		} else if (message.startsWith(MSG_USER_ACCEPT_FILE)) {
			// ignored here

		} else if (message.startsWith(MSG_USER_REJECT_FILE)) {
			comunicator.userRejectFile(sessionId, message.substring(MSG_USER_REJECT_FILE.length()));

		} else if (message.startsWith(MSG_USER_MESSAGE)) {
			comunicator.userMessage(sessionId, message.substring(MSG_USER_MESSAGE.length()));
		}
	}

	/**
	 * Returns the text after "sessionId:", so "sessionId:abc" gives "abc". Empty input or any
	 * other prefix gives null. "sessionId:" alone gives an empty string, which the servlet also
	 * treats as invalid.
	 */
	public String findSessionId(String message) {
		if (StringUtil.isEmpty(message)) {
			return null;
		}

		if (!message.startsWith("sessionId:")) {
			return null;
		}

		return message.substring("sessionId:".length());
	}

	public void sendInvalidSessionId(AtmosphereResponse response, String message) {
		response.write(ConfigurationInformation.CLIENT_INVALID);
	}

}
