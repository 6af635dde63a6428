package com.gitee.selrelor.com4j.basex.bean.jdk.descriptor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Set;

/**
 * 非标准JavaBean属性的PropertyDescriptor基类
 */
public abstract class BaseNoStandardPropertyDescriptor extends PropertyDescriptor {
	public BaseNoStandardPropertyDescriptor(String propertyName, Method readMethod, Method writeMethod)
			throws IntrospectionException {
		// java.beans rejects a null or empty property name with IntrospectionException.
		super(propertyName, readMethod, writeMethod);
	}

	/**
	 * @param clazz 读取属性的类
	 * @param descriptor 属性描述器
	 * @return clazz可用的读方法
	 */
	public abstract Method getReadMethod(Class<?> clazz, PropertyDescriptor descriptor);

	/**
	 * @param clazz 写入属性的类
	 * @param descriptor 属性描述器
	 * @return clazz可用的写方法
	 */
	public abstract Method getWriteMethod(Class<?> clazz, PropertyDescriptor descriptor);

	/**
	 * @param bean 目标bean，可为null
	 * @return 属性的泛型类型
	 */
	public abstract Type getPropertyGenericType(Object bean);

	/**
	 * @param object 目标对象
	 * @param forRead 是否为读访问
	 * @return 可访问的列名，默认为空
	 */
	protected Set<?> columnNamesOf(Object object, boolean forRead) {
		// By default there are no column names. The set is immutable, so callers must copy it
		// before adding; subclasses override this.
		return Collections.emptySet();
	}
}
