/*
 * Hands every request the same EchoLabelManager, ignoring the request, instead of choosing labels
 * by locale; one shared instance is exposed through getInstance.
 */
package biz.lanrevik.chat.web.external.websocket.configuration;

import biz.lanrevik.chat.web.external.websocket.ConfigurationLabelManager;
import biz.lanrevik.chat.web.external.websocket.LabelManager;
import biz.lanrevik.chat.web.external.websocket.configuration.language.EchoLabelManager;

import javax.servlet.http.HttpServletRequest;

public class EchoConfigurationLabelManager extends ConfigurationLabelManager{
	
	private EchoLabelManager labelManager = new EchoLabelManager();
	
	private EchoConfigurationLabelManager() {}
	
	private static EchoConfigurationLabelManager instance = new EchoConfigurationLabelManager();
	
	public static EchoConfigurationLabelManager getInstance() {
		return instance;
	}
	
	@Override
	public LabelManager getLabelManager(HttpServletRequest request) {
		return labelManager;
	}
	
}
