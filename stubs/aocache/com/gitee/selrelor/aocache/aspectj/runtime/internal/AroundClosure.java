// Stand-in for the maker's unserved caching library: the base of a closure that runs a cached
// method's body with the arguments kept in state.
package com.gitee.selrelor.aocache.aspectj.runtime.internal;

public abstract class AroundClosure {
	protected Object[] state;

	public AroundClosure(Object[] state) {
		this.state = state;
	}

	public abstract Object run(Object[] args);
}
