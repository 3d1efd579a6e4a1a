/*
 * Resolves label keys to display text from a locale-specific bundle that is loaded once, when the
 * manager is constructed.
 */
package biz.lanrevik.chat.web.external.websocket.configuration.language;

import biz.lanrevik.chat.web.external.websocket.LabelManager;

import java.util.Locale;
import java.util.ResourceBundle;

public class LocaleLabelManager extends LabelManager {
	private ResourceBundle bundle;
	private Locale locale;

	public LocaleLabelManager(Locale locale) {
		this.locale = locale;
		bundle = ResourceBundle.getBundle("/labels", this.locale, new UTF8Control());
	}

	@Override
	public String getText(String label) {
		try {
			return bundle.getString(label);
		} catch (Exception e) {
			// can't find key in file
			System.out.println(label);
			// Any lookup failure yields the label wrapped in markers, e.g. "greeting" becomes "***
			// greeting ***", so untranslated keys show up on screen.
			return "*** " + label + " ***";
		}
	}
}
