// Stand-in for the maker's unserved caching library: the annotation only, nothing is woven, so a
// marked method computes its result on every call.
package com.gitee.selrelor.aocache.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * Marks a method whose results are cached with weak keys.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AoWeakCacheable {
	long maximumSize() default 0;

	long expireAfterAccess() default 0;

	TimeUnit expireAfterAccessTimeUnit() default TimeUnit.SECONDS;
}
