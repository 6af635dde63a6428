/*
 * Resolves generic type variables in a field's type against a concrete class, using Guava
 * TypeToken. Each resolve call first asks hasTypeVariable, which returns false at once for null or
 * plain Class types and otherwise runs the cached TypeVariableChecker. Only when that finds a
 * variable tied to the class or one of its supertypes does the type go to the cached
 * resolveGenericType; all other types come back unchanged.
 */
package com.gitee.selrelor.com4j.basex.reflection.generics;

import com.gitee.selrelor.aocache.annotations.AoWeakCacheable;
import com.google.common.base.Preconditions;
import com.google.common.reflect.TypeToken;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.concurrent.TimeUnit;

/**
 * 泛型的参数确定
 * <p>基于guava{@link TypeToken}.</p>
 */
public class TypeResolution {
	/**
	 * Cached by token and type, with entries expiring 60 seconds after last access.
	 */
	@AoWeakCacheable(expireAfterAccess = 60, expireAfterAccessTimeUnit = TimeUnit.SECONDS)
	private static Type resolveGenericType(final TypeToken<?> token, final Type typeOfTarget) {
		return resolveGenericTypeBody(token, typeOfTarget);
	}

	/**
	 * 解析target类字段的泛型参数
	 * @param clazz 定义字段的类
	 * @param typeOfTarget 字段的类型
	 * @return 如果类型不存在泛型变量，则返回原类型；否则返回确定类型
	 */
	public static Type resolveType(Class<?> clazz, Type typeOfTarget) {
		// 检查是否存在泛型参数
		if (!hasTypeVariable(typeOfTarget, clazz)) {
			return typeOfTarget;
		}
		// A null typeOfTarget never gets here, since hasTypeVariable returns false for it. A null
		// clazz passes the check whenever the type holds any variable and then fails here with a
		// NullPointerException.
		return resolveGenericType(TypeToken.of(
				Preconditions.checkNotNull(clazz, "clazz is null")),
				Preconditions.checkNotNull(typeOfTarget, "typeOfTarget is null"));
	}

	/**
	 * 解析target类字段的泛型参数
	 * @param clazz 定义字段的类
	 * @param typesOfTarget 字段的类型
	 * @return 如果类型不存在泛型变量，则返回原类型；否则返回确定类型
	 */
	public static Type[] resolveTypes(Class<?> clazz, Type... typesOfTarget) {
		// Unlike resolveType, a null clazz fails up front even when nothing needs resolving.
		TypeToken token = TypeToken.of(Preconditions.checkNotNull(clazz, "clazz is null"));
		// Works on a copy, so the caller's array is left as is; null entries and entries without
		// variables are kept unchanged.
		typesOfTarget = Preconditions.checkNotNull(typesOfTarget, "typesOfTarget is null").clone();
		for (int i = 0; i < typesOfTarget.length; i++) {
			Type t = typesOfTarget[i];
			// 检查是否存在泛型参数
			if (hasTypeVariable(t, clazz)) {
				typesOfTarget[i] = resolveGenericType(token,
						Preconditions.checkNotNull(t, "typesOfTarget[%s] is null", i));
			}
		}
		return typesOfTarget;
	}

	/**
	 * 解析target对象字段的泛型参数
	 * @param target 对象
	 * @param typeOfTarget 字段的类型
	 * @return 如果类型不存在泛型变量，则返回原类型；否则返回确定类型
	 */
	public static Type resolveType(Object target, Type typeOfTarget) {
		return target == null ? typeOfTarget : resolveType(target.getClass(), typeOfTarget);
	}

	/**
	 * 解析target对象字段的泛型参数
	 * @param target 对象
	 * @param typesOfTarget 字段的类型
	 * @return 如果类型不存在泛型变量，则返回原类型；否则返回确定类型
	 */
	public static Type[] resolveTypes(Object target, Type... typesOfTarget) {
		// With a null target the caller's own array is returned, not a copy.
		return target == null ? typesOfTarget : resolveTypes(target.getClass(), typesOfTarget);
	}

	/**
	 * 检查类型参数是否带有泛型变量
	 * @param type 被检查类型
	 * @param instantiableClass 作用类
	 * @return 是否包含有泛型变量
	 */
	@AoWeakCacheable(expireAfterAccess = 60, expireAfterAccessTimeUnit = TimeUnit.SECONDS)
	private static boolean hasTypeVariable0(final Type type, final Class<?> instantiableClass) {
		return hasTypeVariable0Body(type, instantiableClass);
	}

	/**
	 * 检查类型参数是否带有泛型变量
	 * @param type 被检查类型
	 * @param instantiableClass 作用类
	 * @return 是否包含有泛型变量
	 */
	public static boolean hasTypeVariable(final Type type, final Class<?> instantiableClass) {
		if (type == null) {
			return false;
		}
		if (type instanceof Class) {
			return false;
		}
		return hasTypeVariable0(type, instantiableClass);
	}

	/**
	 * 泛型参数确定的逻辑实现区。
	 */
	static final Type resolveGenericTypeBody(TypeToken token, Type typeOfTarget) {
		return token.resolveType(typeOfTarget).getType();
	}

	/**
	 * {@link #hasTypeVariable(Type, Class)}的逻辑实现区。
	 */
	static final boolean hasTypeVariable0Body(final Type type, final Class<?> instantiableClass) {
		return new TypeVariableChecker(type, instantiableClass).hasTypeVariable;
	}

	/**
	 * 带类型变量检查器
	 */
	private static class TypeVariableChecker extends TypeVisitor {
		final boolean hasTypeVariable;
		final Class<?> instantiableClass;

		TypeVariableChecker(Type type, Class<?> instantiableClass) {
			this.instantiableClass = instantiableClass;
			boolean result = false;
			try {
				// The walk ends at the first matching variable, where visitTypeVariable throws
				// BreakException; catching it here sets the result to true.
				super.visit(Preconditions.checkNotNull(type, "type is null"));
			} catch (BreakException be) {
				result = true;
			}
			hasTypeVariable = result;
		}

		@Override
		public void visitTypeVariable(TypeVariable<?> t) {
			// With no class given, any type variable counts. Otherwise only variables declared by
			// a class that is instantiableClass or one of its supertypes count, so those of
			// generic methods and constructors are skipped; for example, T of Base<T> counts for
			// Sub extends Base<String>.
			if (instantiableClass == null) {
				throw new BreakException();
			}
			if (t.getGenericDeclaration() instanceof Class) {
				Class<?> clazz = (Class<?>) t.getGenericDeclaration();
				// 兼容泛型父类
				if (clazz.isAssignableFrom(instantiableClass)) {
					throw new BreakException();
				}
			}
		}

		private class BreakException extends RuntimeException {
			private static final long serialVersionUID = 1L;
			private BreakException() {
				super("break");
			}
		}
	}
}
