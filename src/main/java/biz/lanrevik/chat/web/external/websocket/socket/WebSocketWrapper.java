/*
 * Wraps an Atmosphere response so that writes and flushes pass through one connection object,
 * which compares equal to its underlying response.
 */
package biz.lanrevik.chat.web.external.websocket.socket;

import java.io.IOException;

import org.atmosphere.cpr.AtmosphereResponse;

public class WebSocketWrapper {

	private boolean active = false;
	private AtmosphereResponse socket;

	public WebSocketWrapper(AtmosphereResponse socket) {
		this.socket = socket;
		active = true;
	}

	public void write(String message) {
		if (active) {
			socket.write(message);
		}
	}

	public void flush() {
		if (active) {
			try {
				socket.flushBuffer();
			} catch (IOException e) {
				// flush failures are ignored
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		if(socket==null){
			return false;
		}
		
		// A wrapper matches either a bare response or another wrapper around the same response,
		// and a wrapper with a null socket matches nothing.
		if (obj instanceof AtmosphereResponse) {
			return socket.equals(obj);
		} else if (obj instanceof WebSocketWrapper) {
			return socket.equals(((WebSocketWrapper) obj).socket);
		}
		return false;
	}
}
