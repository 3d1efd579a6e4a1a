/*
 * Runs a background thread that keeps the chat server connection alive and pushes status to web
 * clients. Each cycle sleeps for the configured refresh time, then restarts the
 * ExternalComunicator until it connects. It then works out which requested groups are active for
 * each valid configuration and notifies them, and sends inactivity warnings and later disconnects
 * to client sessions. loadConfigurations must run before the thread starts, because it sets the
 * active flag and creates the communicator; with active still false, run returns at once after
 * marking every configuration not active.
 */
package biz.lanrevik.chat.web.external.websocket.chat;

import biz.lanrevik.chat.web.external.websocket.Configuration;
import biz.lanrevik.chat.web.external.websocket.ConfigurationInformation;
import biz.lanrevik.chat.web.external.websocket.socket.WebSocketWrapper;
import biz.lanrevik.sdk.util.ClassUtil;
import biz.lanrevik.sdk.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;

import org.atmosphere.cpr.AtmosphereResponse;

public class ExternalManager extends Thread {

	private ExternalComunicator comunicator;
	/**
	 * Written by loadConfigurations, shutdown and doSleep and read by the run thread, hence
	 * volatile; once doSleep clears it, only another loadConfigurations sets it again.
	 */
	private volatile boolean active = false;
	
	private ExternalManager() {
		super(ClassUtil.getClassName(ExternalManager.class));
	}
	
	private static ExternalManager instance = new ExternalManager();
	/**
	 * Replaces the shared instance; references already taken from getInstance still point at the
	 * old thread.
	 */
	public static void generateInstance(){
		instance = new ExternalManager();
	}

	public static ExternalManager getInstance() {
		return instance;
	}

	private void doSleep(long time) {
		// A zero interval falls back to 5000 ms. A negative one makes Thread.sleep throw
		// IllegalArgumentException, which is swallowed, so no sleep happens.
		if (time == 0) {
			time = 5000;
		}
		try {
			Thread.sleep(time);
		} catch (Exception ex) {}
		// Each sleep is also the point where the loop notices that the configuration has gone
		// inactive; active can only fall here, never rise.
		active = active && Configuration.getInstance().isConfigurationActive();
	}
	
	private void sendInvalidToAll() {
		Collection<ConfigurationInformation> configurations = Configuration.getInstance().getConfigurations();
		// Invalid configurations are skipped, so they keep whatever status they last had.
		if (!CollectionUtil.notEmpty(configurations)) {
			return;
		}
		for (ConfigurationInformation configInfo : configurations) {
			if (configInfo.isInvalid()) {
				continue;
			}
			configInfo.setCurrentActive(null);
			configInfo.notifyStatus(ConfigurationInformation.STATUS_NOT_ACTIVE);
		}
	}
	
	public void run() {
		while (active) {
			doSleep(Configuration.getInstance().getCallbackRefreshTime());
			if (!active) {
				continue;
			}
			// Sleeps only after a failed restart, so a restart that reports success without
			// connecting retries immediately.
			while (!comunicator.isConnected() && active) {
				if (!comunicator.restart()) {
					doSleep(Configuration.getInstance().getVerifiationFrequency());
				}
			}
			if (!active) {
				continue;
			}
			
			Collection<String> activeGroups = comunicator.getActiveGroups();
			Collection<ConfigurationInformation> configurations = Configuration.getInstance().getConfigurations();
			if (CollectionUtil.notEmpty(configurations)) {
				for (ConfigurationInformation configInfo : configurations) {
					if (configInfo.isInvalid()) {
						continue;
					}
					Collection<String> groupsToCheck = configInfo.getRequestToGroups();
					Collection<String> currentActive = null;
					// With no active groups at all, currentActive stays null and the configuration
					// is reported not active. Example: requested [A, B] and active [B, C] give [B]
					// and STATUS_ACTIVE.
					if (!CollectionUtil.isEmpty(activeGroups)) {
						currentActive = new ArrayList<>();
						for (String toCheck : groupsToCheck) {
							if (activeGroups.contains(toCheck)) {
								currentActive.add(toCheck);
							}
						}
					}
					configInfo.setCurrentActive(currentActive);
					configInfo.notifyStatus(CollectionUtil.notEmpty(currentActive) ? ConfigurationInformation.STATUS_ACTIVE : ConfigurationInformation.STATUS_NOT_ACTIVE);
				}
			}
			
			
			Collection<SessionInformation> sessions = comunicator.getConversationInformations();
			long current = System.currentTimeMillis();
			for (SessionInformation session : sessions) {
				// A lastUserMessage of -1 skips the check. With a 90000 ms warning and 120000 ms
				// limit, the warning goes out on the first pass after 90 s and the disconnect on a
				// later pass after 120 s. Because of the else-if, both are never sent in the same
				// pass.
				if (session.lastUserMessage!=-1 && current-session.lastUserMessage>Configuration.getInstance().getClientMaxTimeInactiveWarning()) {
					if (!session.inactivityWarningSend) {
						session.send(ExternalComunicator.STATE_INACTIVITY_WARNING);
						session.inactivityWarningSend = true;
					} else if (current-session.lastUserMessage>Configuration.getInstance().getClientMaxTimeInactive() && !session.inactivityDisconnectSend){
						session.send(ExternalComunicator.STATE_INACTIVITY_DISCONNECT);
						session.inactivityDisconnectSend = true;
					}
				}
			}
		}
		sendInvalidToAll();
	}
	

	/**
	 * Clearing active first lets the run loop stop at its next check. The communicator is shut
	 * down but not discarded.
	 */
	public void shutdown() {
		this.active = false;
		sendInvalidToAll();
		if (comunicator!=null) {
			comunicator.shutdown();
		}
		Configuration.getInstance().doShutdownConfigurations();
	}
	
	public void addStatusConnection(String configId,WebSocketWrapper socket){
		ConfigurationInformation configInfo = Configuration.getInstance().getConfiguration(configId);
		if (configInfo!=null) {
			configInfo.add(socket);
		}
	}
	
	public void removeStatusConnection(String configId, AtmosphereResponse socket) {
		ConfigurationInformation configInfo = Configuration.getInstance().getConfiguration(configId);
		if (configInfo!=null) {
			configInfo.remove(socket);
		}
	}
	
	/**
	 * Needs a communicator created by a successful loadConfigurations; before that the field is
	 * null.
	 */
	public void addClientConnection(String sessionId,WebSocketWrapper socket){
		comunicator.addSession(sessionId, socket);
	}
	
	public void removeClientConnection(String sessionId, AtmosphereResponse socket) {
		comunicator.removeSession(sessionId);
	}
	
	public void loadConfigurations() {
		// Tears down the previous communicator and configuration state before reloading, so
		// statuses go to not active during the reload.
		shutdown();
		active = Configuration.getInstance().loadConfigurations();
		if (active) {
			comunicator = new ExternalComunicator(Configuration.getInstance().getServer(), Configuration.getInstance().getPortCommand(), Configuration.getInstance().getPortTransfer(), "External Status Chat", "External Status Chat");
			comunicator.start();
		}
	}

	public ExternalComunicator getComunicator() {
		return comunicator;
	}

	public boolean isActive() {
		return active;
	}
	
}
