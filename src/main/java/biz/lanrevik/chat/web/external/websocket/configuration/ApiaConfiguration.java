/*
 * Supplies chat settings that are pushed in through setters instead of read from a file.
 * loadConfigurations and isConfigurationActive both just report the active flag. It defaults to
 * true, so loading reports success even before anything is set. Numeric settings stay 0 and the
 * label manager and context stay null until their setters run, and both request-based getters
 * ignore the request. One shared instance is exposed through getInstance.
 */
package biz.lanrevik.chat.web.external.websocket.configuration;

import biz.lanrevik.chat.web.external.websocket.Configuration;
import biz.lanrevik.chat.web.external.websocket.ConfigurationLabelManager;

import javax.servlet.http.HttpServletRequest;

public class ApiaConfiguration extends Configuration {
	
	private String context;
	private boolean active = true;
	private String server;
	private int portCommand;
	private int portTransfer;
	/**
	 * Zero until set; ExternalManager.doSleep treats a 0 interval as 5000 ms.
	 */
	private long verificationFrequency;
	private long callbackRefreshTime;
	/**
	 * Zero until set; with zero limits, ExternalManager's inactivity check fires as soon as any
	 * time has passed since the last user message.
	 */
	private long clientMaxTimeInactive;
	private long clientMaxTimeInactiveWarning;
	private ConfigurationLabelManager labelManager;
	  
	private ApiaConfiguration() {}
	
	private static ApiaConfiguration instance = new ApiaConfiguration();
	  
	public static ApiaConfiguration getInstance() {
		return instance;
	}

	/**
	 * Reads nothing; success depends only on setActive.
	 */
	public boolean loadConfigurations() {
		return active;
	}
	
	public boolean isConfigurationActive() {
		return active;
	}

	public long getVerifiationFrequency() {
		return verificationFrequency;
	}

	public String getServer() {
		return server;
	}

	public int getPortCommand() {
		return portCommand;
	}

	public int getPortTransfer() {
		return portTransfer;
	}

	public long getCallbackRefreshTime() {
		return callbackRefreshTime;
	}

	public long getClientMaxTimeInactive() {
		return clientMaxTimeInactive;
	}

	public long getClientMaxTimeInactiveWarning() {
		return clientMaxTimeInactiveWarning;
	}
	
	@Override
	public ConfigurationLabelManager getLabelManager(HttpServletRequest request) {
		return labelManager;
	}
	
	@Override
	public String getContext(HttpServletRequest request) {
		return context;
	}

	public void shutdownConfigurations() {
		
	}
	
	/**
	 * Fixed relative paths, independent of the configured context.
	 */
	public String getFileUploadUrl() {
		return "chat/upload.jsp";
	}
	
	public String getFileDownloadUrl() {
		return "chat/download.jsp";
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setPortCommand(int portCommand) {
		this.portCommand = portCommand;
	}

	public void setPortTransfer(int portTransfer) {
		this.portTransfer = portTransfer;
	}

	public void setCallbackRefreshTime(long callbackRefreshTime) {
		this.callbackRefreshTime = callbackRefreshTime;
	}

	public void setClientMaxTimeInactive(long clientMaxTimeInactive) {
		this.clientMaxTimeInactive = clientMaxTimeInactive;
	}

	public void setVerifiationFrequency(long verificationFrequency) {
		this.verificationFrequency = verificationFrequency;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setLabelManager(ConfigurationLabelManager labelManager) {
		this.labelManager = labelManager;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public void setClientMaxTimeInactiveWarning(long clientMaxTimeInactiveWarning) {
		this.clientMaxTimeInactiveWarning = clientMaxTimeInactiveWarning;
	}
	
}
