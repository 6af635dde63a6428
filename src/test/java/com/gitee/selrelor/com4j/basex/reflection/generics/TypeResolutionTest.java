/*
 * Tests TypeResolution, which replaces type variables with what a subclass or bean binds them to,
 * and the closures that run its methods. Base uses T in a list, an array and a wildcard bound and
 * has one field without it; Sub binds T to String; Other's U is unrelated to both.
 */
package com.gitee.selrelor.com4j.basex.reflection.generics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TypeResolutionTest {
	public static class Base<T> {
		public List<T> items;
		public T[] array;
		public Map<String, ? extends T> map;
		public List<String> names;
	}

	public static class Sub extends Base<String> {
	}

	public static class Other<U> {
	}

	private static Type typeOf(String field) throws Exception {
		return Base.class.getField(field).getGenericType();
	}

	@Test
	public void resolvesTypeVariableAgainstSubclass() throws Exception {
		assertEquals(new TypeToken<List<String>>() {
		}.getType(), TypeResolution.resolveType(Sub.class, typeOf("items")));
		// A generic array of T resolves to the plain class String[].
		assertEquals(String[].class, TypeResolution.resolveType(Sub.class, typeOf("array")));
		// An instance works like its class, and the wildcard's bound becomes String.
		assertEquals(new TypeToken<Map<String, ? extends String>>() {
		}.getType(), TypeResolution.resolveType(new Sub(), typeOf("map")));
	}

	@Test
	public void typesWithoutVariablesUnchanged() throws Exception {
		Type names = typeOf("names"), items = typeOf("items");
		// Types without variables, and any type with a null bean, come back as the same object.
		assertSame(names, TypeResolution.resolveType(Sub.class, names));
		assertSame(String.class, TypeResolution.resolveType(Sub.class, String.class));
		assertSame(items, TypeResolution.resolveType((Object) null, items));

		Type[] types = { items, String.class };
		// resolveTypes leaves the given array untouched and returns the resolved types in another
		// one.
		Type[] resolved = TypeResolution.resolveTypes(Sub.class, types);
		assertSame(items, types[0]);
		assertEquals(TypeResolution.resolveType(Sub.class, items), resolved[0]);
		assertSame(String.class, resolved[1]);
	}

	@Test
	public void typeVariableOfUnrelatedClass() throws Exception {
		Type u = Other.class.getTypeParameters()[0];
		// U is not bound by Sub, so it doesn't count there; with a null class any variable counts,
		// and toString's return type has none.
		assertFalse(TypeResolution.hasTypeVariable(u, Sub.class));
		assertTrue(TypeResolution.hasTypeVariable(u, null));
		assertTrue(TypeResolution.hasTypeVariable(typeOf("items"), Sub.class));
		assertFalse(TypeResolution.hasTypeVariable(Base.class.getMethod("toString").getGenericReturnType(), Sub.class));
	}

	@Test
	public void closuresRunTheirMethods() throws Exception {
		// Closures take their arguments from the state array and return boxed results; run is
		// given null.
		assertEquals(Boolean.TRUE, new HasTypeVariableClosure(new Object[] { typeOf("map"), Sub.class }).run(null));
		assertEquals(Boolean.FALSE, new HasTypeVariableClosure(new Object[] { typeOf("names"), Sub.class }).run(null));
		assertEquals(TypeResolution.resolveType(Sub.class, typeOf("items")),
				new ResolveGenericTypeClosure(new Object[] { TypeToken.of(Sub.class), typeOf("items") }).run(null));
	}
}
