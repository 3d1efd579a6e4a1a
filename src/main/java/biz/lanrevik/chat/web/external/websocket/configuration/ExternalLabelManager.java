/*
 * Gives ExternalConfiguration its labels, picking a LocaleLabelManager by each servlet request's
 * locale and reusing it for later requests with that locale.
 */
package biz.lanrevik.chat.web.external.websocket.configuration;

import biz.lanrevik.chat.web.external.websocket.ConfigurationLabelManager;
import biz.lanrevik.chat.web.external.websocket.LabelManager;
import biz.lanrevik.chat.web.external.websocket.configuration.language.LocaleLabelManager;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Caches one LabelManager per request locale. Concurrent requests for a new locale may each build
 * one.
 */
public class ExternalLabelManager extends ConfigurationLabelManager {
	
	/**
	 * ConcurrentHashMap rejects null keys. Servlet getLocale falls back to the server default
	 * locale rather than returning null.
	 */
	private Map<Locale,LabelManager> loadedLanguages = new ConcurrentHashMap<>(4);
	
	private ExternalLabelManager(){}
	
	private static ExternalLabelManager instance = new ExternalLabelManager();
	
	public static ExternalLabelManager getInstance(){
		return instance;
	}
	
	@Override
	public LabelManager getLabelManager(HttpServletRequest request) {
		Locale locale = request.getLocale();
		// The check and the put are separate steps, so under a race the last put wins, and get
		// returns whichever manager is stored at that moment.
		if (!loadedLanguages.containsKey(locale)) {
			loadedLanguages.put(locale, new LocaleLabelManager(locale));
		}
		return loadedLanguages.get(locale);
	}
	

}
