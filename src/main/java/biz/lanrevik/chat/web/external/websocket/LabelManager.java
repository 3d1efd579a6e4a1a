/*
 * Abstract lookup that returns the display text for a label id.
 */
package biz.lanrevik.chat.web.external.websocket;

public abstract class LabelManager {
	
	public abstract String getText(String id);

}
