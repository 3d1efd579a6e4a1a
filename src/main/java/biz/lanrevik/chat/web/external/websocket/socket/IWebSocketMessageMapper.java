/*
 * Callbacks a socket layer drives for incoming messages, new connections and disconnects.
 */
package biz.lanrevik.chat.web.external.websocket.socket;

public interface IWebSocketMessageMapper {
	void processMessage(String message);
	void newConnection(WebSocketWrapper connection);
	void newDisconnect();
}
