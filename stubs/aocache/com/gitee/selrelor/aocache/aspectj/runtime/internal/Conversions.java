// Stand-in for the maker's unserved caching library: boxing of a closure's primitive result.
package com.gitee.selrelor.aocache.aspectj.runtime.internal;

public final class Conversions {
	private Conversions() {
	}

	public static Object booleanObject(boolean b) {
		return Boolean.valueOf(b);
	}
}
