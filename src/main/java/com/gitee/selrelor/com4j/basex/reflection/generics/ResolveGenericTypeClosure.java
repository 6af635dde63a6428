/*
 * Wraps TypeResolution.resolveGenericTypeBody as an AroundClosure: run ignores its argument and
 * resolves the type in state[1] against the TypeToken in state[0].
 */
package com.gitee.selrelor.com4j.basex.reflection.generics;

import com.gitee.selrelor.aocache.aspectj.runtime.internal.AroundClosure;
import com.google.common.reflect.TypeToken;

import java.lang.reflect.Type;

public class ResolveGenericTypeClosure extends AroundClosure {
	public ResolveGenericTypeClosure(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		return TypeResolution.resolveGenericTypeBody((TypeToken)state[0],(Type)state[1]);
	}
}
