package chat.web.client.generic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's chat web-client markup helper: an element with attributes, text
 * content and children.
 */
public class Xml {

	private String name;
	private String content;
	private Map<String, String> properties = new LinkedHashMap<>();
	private List<Xml> children = new ArrayList<>();

	public Xml(String name) {
		this.name = name;
	}

	public Xml(String name, String content) {
		this.name = name;
		this.content = content;
	}

	/** An attribute; a null value leaves it out. */
	public void addProperty(String key, String value) {
		if (value != null) {
			properties.put(key, value);
		}
	}

	public void setContent(String content) {
		this.content = content;
	}

	/** The stand-in has no use for the first argument. */
	public void addChild(String key, Xml child) {
		children.add(child);
	}

	public String generate() {
		StringBuilder result = new StringBuilder("<").append(name);
		for (Map.Entry<String, String> property : properties.entrySet()) {
			result.append(' ').append(property.getKey()).append("=\"").append(escape(property.getValue())).append('"');
		}
		result.append('>');
		if (content != null) {
			result.append(escape(content));
		}
		for (Xml child : children) {
			result.append(child.generate());
		}
		return result.append("</").append(name).append('>').toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

}
