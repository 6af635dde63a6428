package com.gitee.selrelor.com4j.basex;

import java.util.Map;

/**
 * These are plain delegations, so null handling and atomicity are those of the given map.
 */
public class TypeUtils {
	/**
	 * 与{@link Map#replace(Object, Object)}相同：只替换已存在的key
	 * @return key原来的值，不存在时为null
	 */
	public static <K, V> V replace(Map<K, V> map, K key, V value) {
		return map.replace(key, value);
	}

	/**
	 * 与{@link Map#putIfAbsent(Object, Object)}相同：保留已存在的值
	 * @return key原来的值，不存在时为null
	 */
	public static <K, V> V putIfAbsent(Map<K, V> map, K key, V value) {
		return map.putIfAbsent(key, value);
	}
}
