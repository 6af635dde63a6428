// Stand-in for the maker's unserved caching library: the annotation only, nothing is woven, so a
// marked method runs its own body and clears nothing.
package com.gitee.selrelor.aocache.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that clears the cache of the named method with these parameter types.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AoClear {
	String methodName();

	Class<?>[] parameterTypes() default {};
}
