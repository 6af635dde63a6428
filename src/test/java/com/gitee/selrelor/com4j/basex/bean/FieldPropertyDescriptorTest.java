/*
 * Tests FieldPropertyDescriptor in both flavours with the same cases: finding a public field by a
 * column-style name, the static read and write methods, which fields get no descriptor or no write
 * method, resolving the field's generic type against a bean, refusing accessor lookups for classes
 * without the field, and the column names offered for reading and writing.
 */
package com.gitee.selrelor.com4j.basex.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gitee.selrelor.com4j.basex.bean.jdk.descriptor.FieldPropertyDescriptor;
import com.google.common.collect.ImmutableSet;
import com.google.common.reflect.TypeToken;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * Both flavours: java.beans (imported) and openbeans (through {@link #openbeans}).
 */
public class FieldPropertyDescriptorTest {
	public static class Base<T> {
		public List<T> items;
	}

	/**
	 * User holds a static, a plain and a final field besides the inherited generic one, one for
	 * each case the descriptors treat differently.
	 */
	public static class User extends Base<String> {
		public static int count;
		public String userName;
		public final int id = 7;
	}

	/**
	 * Other has a field of the same name but is unrelated to User.
	 */
	public static class Other {
		public String userName;
	}

	private static com.gitee.selrelor.com4j.basex.bean.openbeans.descriptor.FieldPropertyDescriptor openbeans(
			Object bean, String name) {
		return com.gitee.selrelor.com4j.basex.bean.openbeans.descriptor.FieldPropertyDescriptor.create(bean, name);
	}

	/**
	 * columnNamesOf is protected, so it is called by reflection; getDeclaredMethod on the runtime
	 * class needs each flavour to declare its own override.
	 */
	private static Set<?> columnNamesOf(Object descriptor, Object bean, boolean forRead) throws Exception {
		Method method = descriptor.getClass().getDeclaredMethod("columnNamesOf", Object.class, boolean.class);
		method.setAccessible(true);
		return (Set<?>) method.invoke(descriptor, bean, forRead);
	}

	@Test
	public void writesAndReadsFieldFoundByColumnName() throws Exception {
		User user = new User();
		FieldPropertyDescriptor jdk = FieldPropertyDescriptor.create(user, "user_name");
		jdk.getWriteMethod().invoke(null, user, jdk.getName(), "alice");
		assertEquals("alice", user.userName);
		assertEquals("alice", jdk.getReadMethod().invoke(null, user, jdk.getName()));

		com.gitee.selrelor.com4j.basex.bean.openbeans.descriptor.FieldPropertyDescriptor ob = openbeans(user, "USER_NAME");
		ob.getWriteMethod().invoke(null, user, ob.getName(), "bob");
		assertEquals("bob", ob.getReadMethod().invoke(null, user, ob.getName()));
		assertEquals(String.class, ob.getPropertyType());
		// readMethod with a null first argument gives null rather than throwing.
		assertNull(FieldPropertyDescriptor.readMethod(null, "userName"));
	}

	@Test
	public void finalStaticMissingFieldsAndNullBean() throws Exception {
		User user = new User();
		// The final id gets no write method yet still reads as 7; the static count, a missing name
		// and a null bean each give no descriptor at all.
		assertNull(FieldPropertyDescriptor.create(user, "id").getWriteMethod());
		assertNull(openbeans(user, "id").getWriteMethod());
		assertEquals(7, openbeans(user, "id").getReadMethod().invoke(null, user, "id"));
		assertNull(FieldPropertyDescriptor.create(user, "count"));
		assertNull(openbeans(user, "count"));
		assertNull(FieldPropertyDescriptor.create(user, "missing"));
		assertNull(openbeans(user, "missing"));
		assertNull(FieldPropertyDescriptor.create((Object) null, "id"));
		assertNull(openbeans(null, "id"));
	}

	@Test
	public void genericTypeResolvedAgainstBean() {
		User user = new User();
		TypeToken<List<String>> listOfString = new TypeToken<List<String>>() {
		};
		FieldPropertyDescriptor jdk = FieldPropertyDescriptor.create(user, "items");
		// With a bean, List<T> is resolved to List<String>; with null, the field's declared
		// generic type comes back.
		assertEquals(listOfString.getType(), jdk.getPropertyGenericType(user));
		assertEquals(jdk.getField().getGenericType(), jdk.getPropertyGenericType(null));
		assertEquals(listOfString.getType(), openbeans(user, "items").getPropertyGenericType(user));
	}

	@Test
	public void methodsOnlyForClassesHoldingField() {
		FieldPropertyDescriptor jdk = FieldPropertyDescriptor.create(User.class, "items");
		// For the class holding the field, the class-specific lookups return the same methods as
		// the plain getters.
		assertSame(jdk.getReadMethod(), jdk.getReadMethod(User.class, jdk));
		assertSame(jdk.getWriteMethod(), jdk.getWriteMethod(User.class, jdk));
		com.gitee.selrelor.com4j.basex.bean.openbeans.descriptor.FieldPropertyDescriptor ob = openbeans(new User(), "items");
		// Each lookup for Other must throw IllegalArgumentException; fail() raises AssertionError,
		// which the catch does not swallow.
		for (Runnable call : new Runnable[] { () -> jdk.getReadMethod(Other.class, jdk),
				() -> jdk.getWriteMethod(Other.class, jdk), () -> ob.getReadMethod(Other.class, ob),
				() -> ob.getWriteMethod(Other.class, ob) }) {
			try {
				call.run();
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void columnNamesLeaveFinalFieldsOutForWriting() throws Exception {
		User user = new User();
		for (Object descriptor : new Object[] { FieldPropertyDescriptor.create(user, "id"), openbeans(user, "id") }) {
			// Reading offers every instance field, inherited items and final id included, but not
			// static count; writing leaves id out; a null bean offers none.
			assertEquals(ImmutableSet.of("items", "userName", "id"), columnNamesOf(descriptor, user, true));
			assertEquals(ImmutableSet.of("items", "userName"), columnNamesOf(descriptor, user, false));
			assertTrue(columnNamesOf(descriptor, null, true).isEmpty());
		}
	}
}
