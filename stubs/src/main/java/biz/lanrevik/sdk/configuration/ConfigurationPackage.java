package biz.lanrevik.sdk.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the maker's SDK annotation: names the properties file, on the classpath, that
 * ConfigurationLoader reads for the annotated class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigurationPackage {

	enum Type { PROPERTY_WEB }

	String configurationFile();

	boolean canDoTest();

	Type loadType();

}
