package biz.lanrevik.sdk.util;

import java.util.Collection;
import java.util.Map;

/**
 * Stand-in for the maker's SDK collection helpers; each takes null as empty.
 */
public class CollectionUtil {

	public static int size(Collection<?> collection) {
		return collection == null ? 0 : collection.size();
	}

	public static int size(Map<?, ?> map) {
		return map == null ? 0 : map.size();
	}

	public static boolean isEmpty(Collection<?> collection) {
		return size(collection) == 0;
	}

	public static boolean notEmpty(Collection<?> collection) {
		return !isEmpty(collection);
	}

	public static <T> void addAll(Collection<T> target, Collection<? extends T> source) {
		if (source != null) {
			target.addAll(source);
		}
	}

}
