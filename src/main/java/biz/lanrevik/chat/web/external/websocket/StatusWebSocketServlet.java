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

@AtmosphereHandlerService(path = "/chatExternalStatusWebSocket/{configId: [a-zA-Z][a-zA-Z_0-9]*}", broadcasterCache = UUIDBroadcasterCache.class, interceptors = {
	AtmosphereResourceLifecycleInterceptor.class,
    BroadcastOnPostAtmosphereInterceptor.class,
    TrackMessageSizeInterceptor.class,
    HeartbeatInterceptor.class	
})
public class StatusWebSocketServlet extends OnMessage<String> implements AtmosphereHandler {
	
	private String configId;
	
	@Override
    public void onOpen(AtmosphereResource r) throws IOException {
		super.onOpen(r);
    }
	
	@Override
	public @DeliverTo(DeliverTo.DELIVER_TO.BROADCASTER)
    void onMessage(AtmosphereResponse response, String message) throws IOException {
		if (StringUtil.isEmpty(this.configId)) {
			this.configId = StatusWebSocketManager.getInstance().findConfigId(message);
			if (StringUtil.isEmpty(this.configId)) {
				StatusWebSocketManager.getInstance().sendInvalidConfigId(response, message);
				response.close();
			} else {
				StatusWebSocketManager.getInstance().connect(this.configId, response);
			}
			
		} else {
			StatusWebSocketManager.getInstance().processMessage(this.configId, message, response);
		}
		
	}
	
	@Override
    public void onDisconnect(AtmosphereResponse response) throws IOException {
		StatusWebSocketManager.getInstance().disconnect(this.configId, response);
		this.configId = null;
		super.onDisconnect(response);
    }

}
