/*
 * Unchecked exception whose only content is the wrapped cause.
 */
package com.gitee.selrelor.com4j.basex.bean.exception;

public class BeanPropertyRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BeanPropertyRuntimeException(Throwable cause) {
		super(cause);
	}
}
