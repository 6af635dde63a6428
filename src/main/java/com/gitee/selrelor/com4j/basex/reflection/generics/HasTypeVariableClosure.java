/*
 * Wraps TypeResolution.hasTypeVariable0Body as an AroundClosure: run ignores its argument, calls
 * the body with the type and class held in state, and boxes the boolean result.
 */
package com.gitee.selrelor.com4j.basex.reflection.generics;

import com.gitee.selrelor.aocache.aspectj.runtime.internal.AroundClosure;
import com.gitee.selrelor.aocache.aspectj.runtime.internal.Conversions;

import java.lang.reflect.Type;

public class HasTypeVariableClosure extends AroundClosure {
	public HasTypeVariableClosure(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		return Conversions.booleanObject(TypeResolution.hasTypeVariable0Body((Type)state[0],(Class)state[1]));
	}
}
