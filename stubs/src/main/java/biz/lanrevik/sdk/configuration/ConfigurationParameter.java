package biz.lanrevik.sdk.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the maker's SDK annotation: a static field filled from one property. INT stands on
 * long fields, INTEGER on Integer fields and STRING on String fields.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigurationParameter {

	enum Type { INT, INTEGER, STRING }

	String propertyName();

	Type type() default Type.STRING;

	String defValue() default "";

}
