/*
 * Reads each locale's properties file of a bundle from the classpath as UTF-8 text;
 * ResourceBundle.getBundle calls newBundle once for each candidate locale and format.
 */
package biz.lanrevik.chat.web.external.websocket.configuration.language;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Reads a properties bundle as UTF-8. The base name is a classpath resource path, such as
 * "/labels".
 */
public class UTF8Control extends ResourceBundle.Control {
	/**
	 * The format, class loader and reload flag are ignored, so every bundle is read as properties
	 * through this class.
	 */
	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload) throws IOException {
		// Example: base name "/labels" with locale "en" gives "/labels_en.properties", and the
		// root locale gives "/labels.properties".
		String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
		InputStream stream = UTF8Control.class.getResourceAsStream(resourceName);
		// Returning null makes getBundle go on to the next candidate locale.
		if (stream == null) {
			return null;
		}
		// Closing the reader closes the stream once PropertyResourceBundle has read all of it.
		try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			return new PropertyResourceBundle(reader);
		}
	}
}
