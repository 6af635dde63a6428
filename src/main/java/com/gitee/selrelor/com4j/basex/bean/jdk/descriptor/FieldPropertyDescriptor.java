/*
 * Presents a single Java field as a PropertyDescriptor. Its read and write methods are this
 * class's static readMethod and writeMethod, which look the field up by name on the bean's runtime
 * class and access it by reflection. Descriptors are built by create, which matches the field name
 * through MultiCaseMatcher and caches the result per class and name. Also supplies the names of
 * public, non-static, non-synthetic fields, with final fields left out when the names are needed
 * for writing.
 */
package com.gitee.selrelor.com4j.basex.bean.jdk.descriptor;

import com.gitee.selrelor.aocache.annotations.AoWeakCacheable;
import com.gitee.selrelor.com4j.basex.bean.MultiCaseMatcher;
import com.gitee.selrelor.com4j.basex.bean.exception.BeanPropertyRuntimeException;
import com.gitee.selrelor.com4j.basex.reflection.FieldUtils;
import com.gitee.selrelor.com4j.basex.reflection.generics.TypeResolution;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 针对Field的PropertyDescriptor实现，方法通过反射访问JavaBean的属性<br>
 */
public class FieldPropertyDescriptor extends BaseNoStandardPropertyDescriptor {
	private final Method readMethod;
	private final Method writeMethod;
	private final Class<?> propertyType;
	private final Field field;
	
	public FieldPropertyDescriptor(Field field) throws IntrospectionException {
		// No accessor names are passed to the superclass. The stored Methods are static, so
		// callers must invoke them with a null target and (bean, name[, value]) arguments.
		super(Preconditions.checkNotNull(field, "field is null").getName(), null, null);
		this.propertyType = field.getType();
		this.field = field;
		try {
			this.readMethod = getClass().getMethod("readMethod", Object.class, String.class);
			this.writeMethod = getClass().getMethod("writeMethod", Object.class, String.class, Object.class);
		} catch (Exception e) {
			Throwables.throwIfUnchecked(e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Looks the field up on the runtime class, not the declaring class. A missing field becomes a
	 * NullPointerException whose message includes the name.
	 */
	private static Field getAccessibleField(Object bean, String name){
		return Preconditions.checkNotNull(FieldUtils.getField(bean.getClass(), name, true),"NOT FIELD DEFINED %s", name);
	}

	/**
	 * A null bean gives null. Unchecked exceptions are rethrown as they are, and checked
	 * reflection errors are wrapped in RuntimeException.
	 */
	public static Object readMethod(Object bean, String name){
		if (bean != null) {
			try {
				return getAccessibleField(bean, name).get(bean);
			} catch (Exception e) {
				Throwables.throwIfUnchecked(e);
				throw new RuntimeException(e);
			}
		} else {
			return null;
		}	}
	/**
	 * A null bean is silently ignored.
	 */
	public static void writeMethod(Object bean, String name, Object value){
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
		// A final field reports no write method, so callers treat it as read-only.
		return Modifier.isFinal(field.getModifiers())?null:writeMethod;
	}
	@Override
	public Class<?> getPropertyType() {
		return propertyType;
	}
	
	public Field getField() {
		return field;
	}
	
	/**
	 * The cache holds up to 100 class/name pairs, each expiring 60 seconds after its last access.
	 */
	@AoWeakCacheable(maximumSize=100,expireAfterAccess=60,expireAfterAccessTimeUnit=TimeUnit.SECONDS)
	public static FieldPropertyDescriptor create(Class<?> beanClass, String name) {
		return createBody(beanClass, name);
	}

	/**
	 * 创建FieldPropertyDescriptor对象
	 * @param bean 
	 * @param name
	 * @return bean不为null，并且field非静态属性并非无效属性，返回FieldPropertyDescriptor实例对象；否则返回null
	 */
	public static FieldPropertyDescriptor create(Object bean, String name) {
		if (bean != null) {
			return create(bean.getClass(), name);
		} else {
			return null;
		}
	}

	@Override
	public Method getReadMethod(Class<?> clazz, PropertyDescriptor descriptor) {
		// Casting fails for descriptors of any other type. clazz must be the declaring class or a
		// subtype: with a field declared in Base, clazz Sub passes and Object throws.
		Field field = ((FieldPropertyDescriptor)descriptor).getField();
		if(field.getDeclaringClass().isAssignableFrom(clazz)){
			return descriptor.getReadMethod();
		}else{
			throw new IllegalArgumentException(field.getDeclaringClass().getName() + " is not assignable from " + clazz.getName());
		}
	}

	@Override
	public Method getWriteMethod(Class<?> clazz, PropertyDescriptor descriptor) {
		Field field = ((FieldPropertyDescriptor)descriptor).getField();
		if(field.getDeclaringClass().isAssignableFrom(clazz)){
			return descriptor.getWriteMethod();
		}else{
			throw new IllegalArgumentException(field.getDeclaringClass().getName() + " is not assignable from " + clazz.getName());
		}
	}

	@Override
	public Type getPropertyGenericType(Object bean) {
		// Type variables in the field's generic type are resolved against the bean's runtime
		// class, or against the declaring class when bean is null.
		return TypeResolution.resolveType(bean != null ? bean.getClass() : field.getDeclaringClass(),field.getGenericType());
	}

	@AoWeakCacheable(maximumSize=100,expireAfterAccess=60,expireAfterAccessTimeUnit=TimeUnit.SECONDS)
	private static ImmutableSet<?> allFieldNamesOf(Class<?> clazz, boolean withFinal){
		return allFieldNamesOfBody(clazz, withFinal);
	}

	@Override
	protected Set<?> columnNamesOf(Object object, boolean forRead) {
		if (object != null) {
			// forRead is passed on as withFinal, so names for reading include final fields and
			// names for writing exclude them.
			return allFieldNamesOf(object.getClass(), forRead);
		}else {
			return super.columnNamesOf(object, forRead);
		}
	}

	static final FieldPropertyDescriptor createBody(final Class beanClass,
			String name) {
		// A null class or name, or a name that matches no field, yields null.
		if (beanClass != null && name != null) {
			Field field = MultiCaseMatcher.matchedFieldOf(beanClass, name);
			try {
				return field == null ? null
						: new FieldPropertyDescriptor(field);
			} catch (IntrospectionException e) {
				throw new BeanPropertyRuntimeException(e);
			}
		} else {
			return null;
		}
	}
	
	static final ImmutableSet allFieldNamesOfBody(final Class clazz, boolean withFinal) {
		if (clazz != null) {
			ImmutableSet.Builder builder = ImmutableSet.builder();
			// getFields returns only public fields, including inherited ones.
			for (Field field : clazz.getFields()) {
				int mod = field.getModifiers();
				if (Modifier.isStatic(mod) || field.isSynthetic()
						|| (!withFinal && Modifier.isFinal(mod))) {
					continue;
				}
				builder.add(field.getName());
			}
			return builder.build();
		} else {
			return ImmutableSet.of();
		}
	}
}
