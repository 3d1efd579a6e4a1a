package biz.lanrevik.sdk.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

/**
 * Stand-in for the maker's SDK loader: reads the file that the class's ConfigurationPackage names
 * from the classpath and sets each ConfigurationParameter static field, its defValue where the
 * property is absent. A class without ConfigurationPackage is left as it is.
 */
public class ConfigurationLoader {

	public static void load(BaseConfiguration config) throws IOException {
		ConfigurationPackage pack = config.getClass().getAnnotation(ConfigurationPackage.class);
		if (pack == null) {
			return;
		}
		Properties properties = new Properties();
		try (InputStream in = config.getClass().getResourceAsStream(pack.configurationFile())) {
			if (in == null) {
				throw new IOException("Configuration file not found: " + pack.configurationFile());
			}
			properties.load(in);
		}
		for (Field field : config.getClass().getDeclaredFields()) {
			ConfigurationParameter parameter = field.getAnnotation(ConfigurationParameter.class);
			if (parameter == null || !Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			String value = properties.getProperty(parameter.propertyName(), parameter.defValue()).trim();
			if (value.isEmpty()) {
				continue;
			}
			try {
				switch (parameter.type()) {
				case INT:
					field.setLong(null, Long.parseLong(value));
					break;
				case INTEGER:
					field.set(null, Integer.valueOf(value));
					break;
				default:
					field.set(null, value);
				}
			} catch (IllegalAccessException | NumberFormatException e) {
				throw new IOException("Bad value for " + parameter.propertyName() + ": " + value, e);
			}
		}
		System.out.println("Configuration loaded from " + pack.configurationFile());
	}

}
