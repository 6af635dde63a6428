/*
 * Exposes a single Java field as an openbeans property so it can be read and written without
 * getters or setters. The read and write Method objects point to the static readMethod and
 * writeMethod, which take the bean and the property name and look the field up on the bean's
 * runtime class on each call. create matches the field by name and is cached; final fields get no
 * write method, and columnNamesOf lists public instance field names.
 */
package com.gitee.selrelor.com4j.basex.bean.openbeans.descriptor;

import com.gitee.selrelor.aocache.annotations.AoWeakCacheable;
import com.gitee.selrelor.com4j.basex.bean.MultiCaseMatcher;
import com.gitee.selrelor.com4j.basex.bean.exception.BeanPropertyRuntimeException;
import com.gitee.selrelor.com4j.basex.reflection.FieldUtils;
import com.gitee.selrelor.com4j.basex.reflection.generics.TypeResolution;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.googlecode.openbeans.IntrospectionException;
import com.googlecode.openbeans.PropertyDescriptor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 字段属性描述器实现
 */
public class FieldPropertyDescriptor extends BaseNoStandardPropertyDescriptor {
	private final Method readMethod, writeMethod;
	private final Class<?> propertyType;
	private final Field field;

	/**
	 * 构造字段属性描述器
	 * @param field 指定字段
	 * @throws IntrospectionException 未提供此异常类型时，不会产生此异常
	 */
	public FieldPropertyDescriptor(Field field) throws IntrospectionException {
		// The superclass gets no accessor names, because the getters below return the field-based
		// methods instead; a null field fails here with a NullPointerException.
		super(Preconditions.checkNotNull(field, "field is null").getName(), null, null);
		propertyType = field.getType();
		this.field = field;
		try {
			readMethod = getClass().getMethod("readMethod", Object.class, String.class);
			writeMethod = getClass().getMethod("writeMethod", Object.class, String.class, Object.class);
		} catch (Exception e) {
			Throwables.throwIfUnchecked(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Fails with a NullPointerException carrying NOT FIELD DEFINED and the name when FieldUtils
	 * finds no field of that name on the bean's class.
	 */
	private static Field getAccessibleField(Object bean, String name) {
		return Preconditions.checkNotNull(FieldUtils.getField(bean.getClass(), name, true),
				"NOT FIELD DEFINED %s", name);
	}

	/**
	 * 读属性方法
	 * @param bean 目标bean
	 * @param name 属性名
	 * @return 属性值
	 */
	public static Object readMethod(Object bean, String name) {
		// A null bean reads as null; checked reflection errors are wrapped in RuntimeException,
		// while unchecked ones pass through unchanged.
		if (bean != null) {
			try {
				return getAccessibleField(bean, name).get(bean);
			} catch (Exception e) {
				Throwables.throwIfUnchecked(e);
				throw new RuntimeException(e);
			}
		}
		return null;
	}

	/**
	 * 写属性方法
	 * @param bean 目标bean
	 * @param name 属性名
	 * @param value 属性值
	 */
	public static void writeMethod(Object bean, String name, Object value) {
		// A null bean makes the write a no-op; errors are wrapped the same way as in readMethod.
		if (bean != null) {
			try {
				getAccessibleField(bean, name).set(bean, value);
			} catch (Exception e) {
				Throwables.throwIfUnchecked(e);
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public Method getReadMethod() {
		return readMethod;
	}

	@Override
	public Method getWriteMethod() {
		if (Modifier.isFinal(field.getModifiers())) {
			return null;
		}
		return writeMethod;
	}

	@Override
	public Class<?> getPropertyType() {
		return propertyType;
	}

	/**
	 * 返回属性对应的字段
	 * @return 字段
	 */
	public Field getField() {
		return field;
	}

	/**
	 * 创建字段属性描述器
	 * @param beanClass 类型
	 * @param name 属性名称
	 * @return 字段属性描述器
	 */
	@AoWeakCacheable(maximumSize = 100, expireAfterAccess = 60, expireAfterAccessTimeUnit = TimeUnit.SECONDS)
	public static FieldPropertyDescriptor create(final Class<?> beanClass, final String name) {
		// Cached by class and name, with at most 100 entries, each expiring 60 seconds after last
		// access.
		return createBody(beanClass, name);
	}

	/**
	 * 创建字段属性描述器
	 * @param bean 目标bean
	 * @param name 属性名称
	 * @return 字段属性描述器
	 */
	public static FieldPropertyDescriptor create(final Object bean, final String name) {
		if (bean != null) {
			return create(bean.getClass(), name);
		}
		return null;
	}

	/**
	 * 允许超类读访问的属性描述器
	 * @param cls 原始类
	 * @param pd 原始属性描述器
	 * @return 读方法
	 */
	@Override
	public Method getReadMethod(Class<?> cls, PropertyDescriptor pd) {
		// pd must be a FieldPropertyDescriptor or a ClassCastException follows. The field's
		// declaring class must be cls or a supertype of it, so a field of Base passes for Sub
		// extends Base, while an unrelated cls gets IllegalArgumentException.
		Field field = ((FieldPropertyDescriptor) pd).getField();
		if (!field.getDeclaringClass().isAssignableFrom(cls)) {
			throw new IllegalArgumentException(field.getDeclaringClass().getName()
					+ " is not assignable from " + cls.getName());
		}
		return pd.getReadMethod();
	}

	/**
	 * 允许超类写访问的属性描述器
	 * @param cls 原始类
	 * @param pd 原始属性描述器
	 * @return 写方法
	 */
	@Override
	public Method getWriteMethod(Class<?> cls, PropertyDescriptor pd) {
		Field field = ((FieldPropertyDescriptor) pd).getField();
		if (!field.getDeclaringClass().isAssignableFrom(cls)) {
			throw new IllegalArgumentException(field.getDeclaringClass().getName()
					+ " is not assignable from " + cls.getName());
		}
		return pd.getWriteMethod();
	}

	/**
	 * 返回属性的泛型类型（支持泛型父类），泛型参数将被解析
	 * @param bean 目标bean
	 * @return 属性的泛型类型
	 */
	@Override
	public Type getPropertyGenericType(Object bean) {
		// Resolves against the bean's runtime class when a bean is given, otherwise the declaring
		// class; for class Base<T> { T value; } and a bean of Sub extends Base<String>, the field
		// type T becomes String.
		return TypeResolution.resolveType(bean != null ? bean.getClass() : field.getDeclaringClass(),
				field.getGenericType());
	}

	/**
	 * 获取类定义的所有字段名
	 * @param clazz 类
	 * @param withFinal 是否允许final字段
	 * @return 所有字段名
	 */
	@AoWeakCacheable(maximumSize = 100, expireAfterAccess = 60, expireAfterAccessTimeUnit = TimeUnit.SECONDS)
	private static ImmutableSet<?> allFieldNamesOf(Class<?> clazz, boolean withFinal) {
		return allFieldNamesOfBody(clazz, withFinal);
	}

	/**
	 * 获取对象类定义的所有字段名
	 * @param object 目标对象
	 * @param forRead 为读访问时包含final字段
	 * @return 所有字段名
	 */
	@Override
	protected Set<?> columnNamesOf(Object object, boolean forRead) {
		if (object != null) {
			// forRead is passed as withFinal, so final fields count for reading but not for
			// writing.
			return allFieldNamesOf(object.getClass(), forRead);
		}
		return super.columnNamesOf(object, forRead);
	}

	private static final FieldPropertyDescriptor createBody(Class beanClass, String name) {
		// A null class or name, or no matched field, yields null; an IntrospectionException is
		// rethrown as BeanPropertyRuntimeException.
		if (beanClass != null && name != null) {
			Field field = MultiCaseMatcher.matchedFieldOf(beanClass, name);
			try {
				return field == null ? null : new FieldPropertyDescriptor(field);
			} catch (IntrospectionException e) {
				throw new BeanPropertyRuntimeException(e);
			}
		}
		return null;
	}

	private static final ImmutableSet allFieldNamesOfBody(Class clazz, boolean withFinal) {
		if (clazz != null) {
			ImmutableSet.Builder builder = ImmutableSet.builder();
			// getFields returns only public fields, inherited ones included, and static and
			// synthetic fields are skipped. For public final int id and public String name,
			// withFinal true gives {id, name} and false gives {name}.
			for (Field field : clazz.getFields()) {
				int mod = field.getModifiers();
				if (Modifier.isStatic(mod) || field.isSynthetic()) {
					continue;
				}
				if (withFinal || !Modifier.isFinal(mod)) {
					builder.add(field.getName());
				}
			}
			return builder.build();
		}
		return ImmutableSet.of();
	}
}
