/*
 * Label lookup that returns every label unchanged, so the key itself is the displayed text.
 */
package biz.lanrevik.chat.web.external.websocket.configuration.language;

import biz.lanrevik.chat.web.external.websocket.LabelManager;

public class EchoLabelManager extends LabelManager {
	@Override
	public String getText(String label) {
		return label;
	}
}
