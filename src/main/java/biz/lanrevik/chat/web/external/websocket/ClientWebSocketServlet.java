/*
 * Atmosphere handler for the client chat socket path. The first frame carrying a session id binds
 * the handler to that session through ClientWebSocketManager, and every later frame is forwarded
 * to the manager for dispatch. Disconnect unregisters the session and clears the id, so the next
 * frame is again read as a handshake.
 */
package biz.lanrevik.chat.web.external.websocket;

import biz.lanrevik.sdk.util.StringUtil;

import java.io.IOException;

import org.atmosphere.cache.UUIDBroadcasterCache;
import org.atmosphere.client.TrackMessageSizeInterceptor;
import org.atmosphere.config.service.AtmosphereHandlerService;
import org.atmosphere.config.service.DeliverTo;
import org.atmosphere.cpr.AtmosphereHandler;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.AtmosphereResponse;
import org.atmosphere.handler.OnMessage;
import org.atmosphere.interceptor.AtmosphereResourceLifecycleInterceptor;
import org.atmosphere.interceptor.BroadcastOnPostAtmosphereInterceptor;
import org.atmosphere.interceptor.HeartbeatInterceptor;

@AtmosphereHandlerService(path = "/chatExternalClientWebSocket/{configId: [a-zA-Z][a-zA-Z_0-9]*}", broadcasterCache = UUIDBroadcasterCache.class, interceptors = {
	AtmosphereResourceLifecycleInterceptor.class,
    BroadcastOnPostAtmosphereInterceptor.class,
    TrackMessageSizeInterceptor.class,
    HeartbeatInterceptor.class	
})
public class ClientWebSocketServlet extends OnMessage<String> implements AtmosphereHandler {
	
	// Empty until a valid "sessionId:" frame arrives. While it is empty, every frame is read as a
	// handshake rather than as a command.
	private String sessionId;
	
	@Override
    public void onOpen(AtmosphereResource r) throws IOException {
		super.onOpen(r);
    }
	
	@Override
	public @DeliverTo(DeliverTo.DELIVER_TO.BROADCASTER)
    void onMessage(AtmosphereResponse response, String message) throws IOException {
		// A frame with no usable session id gets the invalid reply, but the socket stays open, so
		// the client can send the handshake again.
		if (StringUtil.isEmpty(sessionId)) {
			sessionId = ClientWebSocketManager.getInstance().findSessionId(message);
			if (StringUtil.isEmpty(sessionId)) {
				ClientWebSocketManager.getInstance().sendInvalidSessionId(response, message);
				
			} else {
				ClientWebSocketManager.getInstance().connect(sessionId, response);
			}
			
		} else {
			ClientWebSocketManager.getInstance().processMessage(sessionId, message, response);
		}
		
	}
	
	@Override
    public void onDisconnect(AtmosphereResponse response) throws IOException {
		ClientWebSocketManager.getInstance().disconnect(sessionId, response);
		// Clearing the id after unregistering means a later frame on this handler starts a fresh
		// handshake.
		sessionId = null;
		super.onDisconnect(response);
    }

}
