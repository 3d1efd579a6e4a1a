/*
 * Supplies chat settings in two ways. Annotated static fields declare which keys and defaults of
 * /configuration/chat.properties feed the server address, ports and timing values.
 * loadConfigurations then parses a separate id properties file into ConfigurationInformation
 * entries. isConfigurationActive reports whether that parse succeeded, which is what
 * ExternalManager's loop checks after each sleep. shutdownConfigurations notifies every entry as
 * not active and clears them.
 */
package biz.lanrevik.chat.web.external.websocket.configuration;

import biz.lanrevik.chat.web.external.websocket.Configuration;
import biz.lanrevik.chat.web.external.websocket.ConfigurationInformation;
import biz.lanrevik.sdk.configuration.ConfigurationPackage;
import biz.lanrevik.sdk.configuration.ConfigurationParameter;
import biz.lanrevik.sdk.log.LoggerStd;
import biz.lanrevik.sdk.util.BooleanUtils;
import biz.lanrevik.sdk.util.CollectionUtil;
import biz.lanrevik.sdk.util.PropertyUtil;
import biz.lanrevik.sdk.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Properties;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

@ConfigurationPackage(configurationFile = "/configuration/chat.properties", canDoTest = true, loadType = ConfigurationPackage.Type.PROPERTY_WEB)
public class ExternalConfiguration extends Configuration {

	/**
	 * True only after the id file was read without an IOException.
	 */
	private boolean configurationLoaded = false;

	@ConfigurationParameter(propertyName = "chat.server", defValue = "localhost")
	public static String SERVER;
	
	@ConfigurationParameter(propertyName = "chat.port.command", type=ConfigurationParameter.Type.INTEGER, defValue="4444")
	public static Integer PORT_COMMAND;
	
	@ConfigurationParameter(propertyName = "chat.port.transfer", type=ConfigurationParameter.Type.INTEGER, defValue="4445")
	public static Integer PORT_TRANSFER;
	
	@ConfigurationParameter(propertyName = "chat.mode.client.wait.for", type=ConfigurationParameter.Type.INTEGER, defValue="20")
	public static Integer MODE_CLIENT_WAIT_FOR;

	/**
	 * Also returned as the verification frequency, so connection retries and status refreshes
	 * share one interval.
	 */
	@ConfigurationParameter(propertyName = "chat.client.verification.frequency.callback", type=ConfigurationParameter.Type.INT, defValue="1000")
	public static long CALLBACK_REFRESH_TIME = 1000;
	
	@ConfigurationParameter(propertyName = "chat.client.max_time_inactivity_warning", type=ConfigurationParameter.Type.INT, defValue="90000")
	public static long CHAT_CLIENT_MAX_TIME_INACTIVITY_WARNING;
	
	@ConfigurationParameter(propertyName = "chat.client.max_time_inactivity", type=ConfigurationParameter.Type.INT, defValue="120000")
	public static long CHAT_CLIENT_MAX_TIME_INACTIVITY;
	
	@ConfigurationParameter(propertyName = "chat.id.configurations.location", type=ConfigurationParameter.Type.STRING)
	public static String CHAT_ID_CONFIGURATIONS_LOCATION;
	
	private static ExternalConfiguration instance = new ExternalConfiguration();
	public static ExternalConfiguration getInstance() {
		return instance;
	}
	
	@Override
	public String getFileUploadUrl() {
		return "chat/upload.jsp";
	}
	
	@Override
	public String getFileDownloadUrl() {
		return "chat/download.jsp";
	}
	
	@Override
	public String getChatIdConfigurationsLocation() {
		// An empty property falls back to the superclass location.
		return StringUtil.notEmpty(CHAT_ID_CONFIGURATIONS_LOCATION) ? CHAT_ID_CONFIGURATIONS_LOCATION : super.getChatIdConfigurationsLocation();
	}
	
	@Override
	public ExternalLabelManager getLabelManager(HttpServletRequest request) {
		return ExternalLabelManager.getInstance();
	}
	
	@Override
	public String getContext(HttpServletRequest request) {
		// Uses the servlet request's own context path.
		return request.getContextPath();
	}

	@Override
	public long getVerifiationFrequency() {
		return CALLBACK_REFRESH_TIME;
	}
	
	@Override
	public long getClientMaxTimeInactiveWarning() {
		return CHAT_CLIENT_MAX_TIME_INACTIVITY_WARNING;
	}
	
	@Override
	public long getClientMaxTimeInactive() {
		return CHAT_CLIENT_MAX_TIME_INACTIVITY;
	}

	@Override
	public String getServer() {
		return SERVER;
	}

	@Override
	public int getPortCommand() {
		// The Integer field is unboxed here.
		return PORT_COMMAND;
	}

	@Override
	public int getPortTransfer() {
		return PORT_TRANSFER;
	}

	@Override
	public long getCallbackRefreshTime() {
		return CALLBACK_REFRESH_TIME;
	}
	
	@Override
	public void shutdownConfigurations() {
		// Notifies before clearing, so each listener hears not active while its entry still
		// exists.
		for(ConfigurationInformation configInfo : getConfigurations()){
			configInfo.notifyStatus(ConfigurationInformation.STATUS_NOT_ACTIVE);
		}
		clearConfigurations();
	}

	@Override
	public boolean isConfigurationActive() {
		return configurationLoaded;
	}

	@Override
	public boolean loadConfigurations() {
		String idConfigurationLocation = Configuration.getInstance().getChatIdConfigurationsLocation();
		// Reset first so any failure below leaves the configuration inactive.
		configurationLoaded = false;
		if (StringUtil.notEmpty(idConfigurationLocation)) {
			File idFile = new File(idConfigurationLocation);
			// A missing, non-file or unreadable path skips parsing; only the two placeholder
			// entries are added, and the method returns false.
			if (idFile.exists() && idFile.isFile() && idFile.canRead()) {
				Properties properties = null;
				try {
					properties = PropertyUtil.getProperties(idFile);
					Collection<Object> keys = properties.keySet();
					// The TreeSet removes duplicate prefixes and sorts them. Example: keys
					// "sales.f", "sales.rs", "a.b.j" and "x" give {a.b, sales}.
					Collection<String> ids = new TreeSet<>();
					if (!CollectionUtil.isEmpty(keys)) {
						for (Object key : keys) {
							if (!(key instanceof String)) {
								continue;
							}
							String candidate = (String) key;
							// A key with no dot names no configuration.
							if (candidate.lastIndexOf(".") == -1) {
								continue;
							}
							candidate = candidate.substring(0,candidate.lastIndexOf("."));
							ids.add(candidate);
						}
					}
					for (String key : ids) {
						// Each id reads its .f, .j and .r values, which may be null, and .s, which
						// defaults to "default".
						ConfigurationInformation configInfo = new ConfigurationInformation(key,
								properties.getProperty(key + ".f"), 
								properties.getProperty(key + ".j"),
								properties.getProperty(key + ".r"), 
								properties.getProperty(key + ".s", "default"));
						// A missing .rn, .re or .rs defaults to "true", so name, email and subject
						// are requested unless turned off.
						configInfo.setRequestName(BooleanUtils.isTrue(properties.getProperty(key + ".rn", "true")));
						configInfo.setRequestEmail(BooleanUtils.isTrue(properties.getProperty(key + ".re", "true")));
						configInfo.setRequestSubject(BooleanUtils.isTrue(properties.getProperty(key + ".rs", "true")));
						configInfo.setDefaultSubject(properties.getProperty(key + ".rs"));
						configInfo.setAdditionalFields(properties.getProperty(key + ".af"));
						this.add(configInfo);
					}
					configurationLoaded = true;
				} catch (IOException e) { LoggerStd.logFatal(StringUtil.toString(e)); }
			}
		}
		// Entries keyed null and "" are added on every call, whether or not the id file loaded.
		this.add(new ConfigurationInformation(null));
		this.add(new ConfigurationInformation(""));
		return configurationLoaded;
	}

}
