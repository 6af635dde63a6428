/*
 * Walks the parts of generic types depth-first and hands each type variable it reaches to
 * visitTypeVariable, which does nothing unless overridden. Parameterized types visit their owner
 * and then their arguments, generic arrays their component, and wildcards their lower and then
 * upper bounds; plain classes and a null owner are skipped, and a variable's own bounds are not
 * entered.
 */
package com.gitee.selrelor.com4j.basex.reflection.generics;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

/**
 * 遍历类型的组成部分，遇到类型变量时调用{@link #visitTypeVariable(TypeVariable)}
 */
public abstract class TypeVisitor {
	public final void visit(Type... types) {
		for (Type type : types) {
			if (type instanceof TypeVariable) {
				visitTypeVariable((TypeVariable<?>) type);
			} else if (type instanceof ParameterizedType) {
				ParameterizedType parameterizedType = (ParameterizedType) type;
				visit(parameterizedType.getOwnerType());
				visit(parameterizedType.getActualTypeArguments());
			} else if (type instanceof GenericArrayType) {
				visit(((GenericArrayType) type).getGenericComponentType());
			} else if (type instanceof WildcardType) {
				visit(((WildcardType) type).getLowerBounds());
				visit(((WildcardType) type).getUpperBounds());
			}
		}
	}

	public void visitTypeVariable(TypeVariable<?> t) {
	}
}
