/*
 * Abstract source of a LabelManager chosen for each HTTP request.
 */
package biz.lanrevik.chat.web.external.websocket;

import javax.servlet.http.HttpServletRequest;

public abstract class ConfigurationLabelManager {
	
	public abstract LabelManager getLabelManager(HttpServletRequest req);

}
