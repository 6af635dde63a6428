/*
 * Finds a public instance field of a class by a name written in any naming style. An exact name
 * ends the search; otherwise the first field equal to the name after dropping underscores and
 * ignoring case is kept, so user_name finds userName.
 */
package com.gitee.selrelor.com4j.basex.bean;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 以多种命名风格（如userName, user_name, USER_NAME）匹配字段名
 */
public class MultiCaseMatcher {
	/**
	 * @param clazz 类
	 * @param name 字段名或列名
	 * @return 名字完全相同的public非静态字段优先，否则为忽略大小写和下划线后名字相同的第一个字段；没有时返回null
	 */
	public static Field matchedFieldOf(Class<?> clazz, String name) {
		Field matched = null;
		String key = name.replace("_", "");
		for (Field field : clazz.getFields()) {
			if (Modifier.isStatic(field.getModifiers()))
				continue;
			if (field.getName().equals(name))
				return field;
			if (matched == null && field.getName().replace("_", "").equalsIgnoreCase(key))
				matched = field;
		}
		return matched;
	}
}
