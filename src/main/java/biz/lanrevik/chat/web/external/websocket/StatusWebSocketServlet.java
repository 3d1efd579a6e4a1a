/*
 * Atmosphere handler for the status socket path. The first frame of a connection must carry
 * "configId:<id>". A valid id is recorded against the response uuid and the socket is registered;
 * otherwise the connection gets the invalid status and is closed. Later frames on that uuid go to
 * StatusWebSocketManager.processMessage with the recorded id. The id in the path template is not
 * read here; only the frame decides it.
 */
package biz.lanrevik.chat.web.external.websocket;

import biz.lanrevik.sdk.util.StringUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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

@AtmosphereHandlerService(path = "/chatExternalStatusWebSocket/{configId: [a-zA-Z][a-zA-Z_0-9]*}", broadcasterCache = UUIDBroadcasterCache.class, interceptors = {
	AtmosphereResourceLifecycleInterceptor.class,
    BroadcastOnPostAtmosphereInterceptor.class,
    TrackMessageSizeInterceptor.class,
    HeartbeatInterceptor.class	
})
public class StatusWebSocketServlet extends OnMessage<String> implements AtmosphereHandler {
	
	// One handler serves every connection of a path: each keeps its own id, by uuid
	private Map<String, String> configIds = new ConcurrentHashMap<String, String>();
	
	@Override
    public void onOpen(AtmosphereResource r) throws IOException {
		super.onOpen(r);
    }
	
	@Override
	public @DeliverTo(DeliverTo.DELIVER_TO.BROADCASTER)
    void onMessage(AtmosphereResponse response, String message) throws IOException {
		// The lookup by uuid tells handshake frames apart from query frames on this shared
		// handler.
		String configId = this.configIds.get(response.uuid());
		if (StringUtil.isEmpty(configId)) {
			configId = StatusWebSocketManager.getInstance().findConfigId(message);
			if (StringUtil.isEmpty(configId)) {
				StatusWebSocketManager.getInstance().sendInvalidConfigId(response, message);
				// Closing right after the invalid reply means the client must reconnect to try
				// again, whereas the client socket stays open.
				response.close();
			} else {
				this.configIds.put(response.uuid(), configId);
				StatusWebSocketManager.getInstance().connect(configId, response);
			}
			
		} else {
			StatusWebSocketManager.getInstance().processMessage(configId, message, response);
		}
		
	}
	
	@Override
    public void onDisconnect(AtmosphereResponse response) throws IOException {
		// Removing the uuid entry frees its map slot. For a connection that never completed a
		// handshake, the id passed on is null.
		StatusWebSocketManager.getInstance().disconnect(this.configIds.remove(response.uuid()), response);
		super.onDisconnect(response);
    }

}
