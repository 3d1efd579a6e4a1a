/*
 * Base for the chat configuration singletons. A static flag picks which concrete singleton
 * getInstance returns, and subclasses supply server, port, timing and label details. Loaded
 * ConfigurationInformation entries live in a map keyed by id: add stores and validates each one,
 * and lookups by id or by the request's "id" parameter read that map. apply creates the
 * ExternalManager, loads its configurations and starts it, in that order, and shutdown stops it.
 */
package biz.lanrevik.chat.web.external.websocket;

import biz.lanrevik.chat.web.external.websocket.chat.ExternalManager;
import biz.lanrevik.chat.web.external.websocket.configuration.ApiaConfiguration;
import biz.lanrevik.chat.web.external.websocket.configuration.EchoConfigurationLabelManager;
import biz.lanrevik.chat.web.external.websocket.configuration.ExternalConfiguration;
import biz.lanrevik.sdk.configuration.BaseConfiguration;
import biz.lanrevik.sdk.util.ClassUtil;

import chat.web.client.generic.ChatConfiguration;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public abstract class Configuration extends BaseConfiguration {
	
	/**
	 * Static and unsynchronised. Set it through useApiaConfiguration before callers rely on
	 * getInstance, because each getInstance call reads the flag again and can return a different
	 * singleton.
	 */
	private static boolean inApia = false;
	
	private Map<String, ConfigurationInformation> configurations;
	
	protected Configuration() {
		super(true);
		this.configurations = new HashMap<String, ConfigurationInformation>();
	}
	
	public static Configuration getInstance() {
		return Configuration.inApia ? ApiaConfiguration.getInstance() : ExternalConfiguration.getInstance();
	}
	
	public static void useApiaConfiguration(boolean useIt) {
		Configuration.inApia = useIt;
	}
	
	public static boolean inApiaConfiguration() {
		return Configuration.inApia;
	}	
	
	public abstract ConfigurationLabelManager getLabelManager(HttpServletRequest request);
	
	public abstract String getContext(HttpServletRequest request);
	
	public abstract long getVerifiationFrequency();
	
	public abstract long getClientMaxTimeInactiveWarning();
	
	public abstract long getClientMaxTimeInactive();
	
	public abstract String getServer();
	
	public abstract int getPortCommand();
	
	public abstract int getPortTransfer();
	
	public abstract long getCallbackRefreshTime();
	
	public abstract boolean loadConfigurations();
	
	public abstract boolean isConfigurationActive();
	
	public abstract void shutdownConfigurations();
	
	/**
	 * generateInstance must run first so the getInstance calls after it find a manager, and
	 * configurations are loaded before start.
	 */
	public void apply() {		
		// inicializar el gestor
		ExternalManager.generateInstance();
		ExternalManager.getInstance().loadConfigurations();
		ExternalManager.getInstance().start();
	}
	
	public void shutdown() {
		ExternalManager.getInstance().shutdown();
	}
	
	/**
	 * Cuts the class location at its last WEB-INF segment, so "/srv/chat/WEB-INF/classes/" gives
	 * "/srv/chat". The segment uses the platform separator. If it is absent, lastIndexOf returns
	 * -1 and substring throws StringIndexOutOfBoundsException.
	 */
	public String getWorkinPath() {
		String generalConfigurationLocation = ClassUtil.getFileClassLocation(ChatConfiguration.class);
		return generalConfigurationLocation.substring(0, generalConfigurationLocation.lastIndexOf(File.separator+"WEB-INF"+File.separator));
	}

	/**
	 * Falls back to the echo label manager when the subclass returns null.
	 */
	public ConfigurationLabelManager getTheLabelManager(HttpServletRequest request) {
		ConfigurationLabelManager result = getLabelManager(request);
		if (result==null) {
			result = EchoConfigurationLabelManager.getInstance();
		}
		return result;
	}
	
	public String getChatIdConfigurationsLocation() {
		return getWorkinPath() + "/WEB-INF/classes/configuration/id_configurations.properties";
	}
	
	public String getClientUrl() {
		return "chatExternalClientWebSocket";
	}
	
	public String getStatusUrl() {
		return "chatExternalStatusWebSocket";
	}
	
	public String getFileUploadUrl() {
		return "upload.jsp";
	}
	
	public String getFileDownloadUrl() {
		return "download.jsp";
	}

	/**
	 * Lets the subclass release its own configurations first, then empties the map held here.
	 */
	public void doShutdownConfigurations() {
		shutdownConfigurations();
		if (this.configurations!=null) {
			this.configurations.clear();
		}
	}
	
	/*************************************************************
	 * Configuration information
	 *************************************************************/
	
	public final void add(ConfigurationInformation config) {
		// A second entry with the same id replaces the first. Validation runs on the stored
		// object, and it decides that object's invalid flag and whether it gets a notification
		// list.
		this.configurations.put(config.getId(), config);
		this.configurations.get(config.getId()).validate();
	}
	
	public final ConfigurationInformation getConfiguration(HttpServletRequest request) {
		// An unknown or missing id gives a fresh ConfigurationInformation with an empty id and the
		// invalid flag set, so this method never returns null.
		ConfigurationInformation result = getConfiguration(request.getParameter("id"));
		if (result==null) {
			result = new ConfigurationInformation();
		}
		return result;
	}
	
	public final void clearConfigurations() {
		this.configurations.clear();
	}
	
	public final Collection<ConfigurationInformation> getConfigurations() {
		// Returns the map's live values view, so later adds and clears show through it.
		return this.configurations.values();
	}
	
	public final ConfigurationInformation getConfiguration(String configId) {
		return this.configurations.get(configId);
	}
	
}
