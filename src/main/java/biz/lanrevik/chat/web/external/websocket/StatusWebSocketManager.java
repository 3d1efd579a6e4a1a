/*
 * Serves status sockets that watch one chat configuration. connect registers a wrapped response
 * with ExternalManager under a config id, disconnect removes it, and processMessage answers
 * queries. Only the "sendAvailableGroups" query gets a reply, built from the configuration's
 * current active groups.
 */
package biz.lanrevik.chat.web.external.websocket;

import biz.lanrevik.chat.web.external.websocket.chat.ExternalManager;
import biz.lanrevik.chat.web.external.websocket.socket.WebSocketWrapper;
import biz.lanrevik.sdk.util.CollectionUtil;
import biz.lanrevik.sdk.util.StringUtil;

import chat.web.client.generic.Xml;

import java.util.Collection;

import org.atmosphere.cpr.AtmosphereResponse;

public class StatusWebSocketManager {
	
	private boolean active = false;

	private StatusWebSocketManager() {
		
	}

	private static StatusWebSocketManager instance = new StatusWebSocketManager();

	public static StatusWebSocketManager getInstance() {
		return StatusWebSocketManager.instance;
	}

	public boolean isActive() {
		return this.active;
	}

	public void init() {
		this.active = true;
	}

	public void shutdown() {
		this.active = false;
	}

	public void connect(String configId, AtmosphereResponse socket) {
		WebSocketWrapper wrapper = new WebSocketWrapper(socket);
		ExternalManager.getInstance().addStatusConnection(configId, wrapper);
	}

	public void disconnect(String configId, AtmosphereResponse socket) {	
		ExternalManager.getInstance().removeStatusConnection(configId, socket);
	}
	
	/**
	 * Other messages are ignored. A missing configuration or an empty group list still yields an
	 * empty result element, so this query always gets a reply.
	 */
	public void processMessage(String configId, String message, AtmosphereResponse response) {
		if ("sendAvailableGroups".equals(message)) {
			ConfigurationInformation configInfo = Configuration.getInstance().getConfiguration(configId);
			Xml xmlResult = new Xml("result");
			if (configInfo!=null) {
				Collection<String> currentActive = configInfo.getCurrentActive();
				if (CollectionUtil.notEmpty(currentActive)) {
					// Adds one group child per active group: groups sales and support give two
					// group elements under result.
					for (String group : currentActive) {
						xmlResult.addChild(null, new Xml("group", group));
					}
				}
			}
			response.write(xmlResult.generate());
		}
	}
	
	/**
	 * Returns the text after "configId:", so "configId:web1" gives "web1". Empty input or another
	 * prefix gives null. The client manager also uses this method to read its own config frames.
	 */
	public String findConfigId(String message) {
		if (StringUtil.isEmpty(message)) {
			return null;
		}
		
		if (!message.startsWith("configId:")) {
			return null;
		}
		
		return message.substring("configId:".length());
	}

	public void sendInvalidConfigId(AtmosphereResponse response, String message) {
		response.write(ConfigurationInformation.STATUS_INVALID);
	}

}
