package biz.lanrevik.sdk.configuration;

/**
 * Stand-in for the maker's SDK base configuration: it holds no state of its own.
 */
public abstract class BaseConfiguration {

	protected BaseConfiguration(boolean option) {
	}

}
