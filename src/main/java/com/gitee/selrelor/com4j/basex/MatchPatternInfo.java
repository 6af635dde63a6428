/*
 * Holds one part of a match rule and decides whether another part's text matches it. Text wrapped
 * in slashes is compiled once into a regex that must match the whole compared text, so /COM\d+/
 * accepts COM12 but not xCOM12; any other text matches only equal text. Null or empty text yields
 * no instance, and the static nullPattern treats null like empty. Equality and hashing use the raw
 * text alone, so /a/ and a differ.
 */
package com.gitee.selrelor.com4j.basex;

import com.google.common.base.Strings;

import java.util.regex.Pattern;

/**
 * 匹配规则的一部分（模式或【匹配前缀】）。<br>
 * 以'/'开头并以'/'结尾的文本为正则表达式，须匹配整个被比较文本；其它文本只匹配相同的文本。
 */
public class MatchPatternInfo {
	/** 匹配任意文本的模式 */
	public static final MatchPatternInfo ANY = of("/.*/");

	private final String text;
	/** text为正则表达式时的编译结果，否则为null */
	private final Pattern regex;

	private MatchPatternInfo(String text) {
		this.text = text;
		// The length check keeps a lone slash as plain text; without it substring(1, 0) would
		// throw.
		this.regex = text.length() > 1 && text.startsWith("/") && text.endsWith("/")
				? Pattern.compile(text.substring(1, text.length() - 1))
				: null;
	}

	/**
	 * @param text 模式文本
	 * @return text为null或空时返回null，否则返回对应的模式
	 */
	public static MatchPatternInfo of(String text) {
		return Strings.isNullOrEmpty(text) ? null : new MatchPatternInfo(text);
	}

	public boolean nullPattern() {
		return Strings.isNullOrEmpty(text);
	}

	public static boolean nullPattern(MatchPatternInfo patternInfo) {
		return patternInfo == null || patternInfo.nullPattern();
	}

	/**
	 * @return 是否为匹配任意文本的正则表达式".*"
	 */
	public boolean isDefaultMatch() {
		return regex != null && ".*".equals(regex.pattern());
	}

	/**
	 * @param other 被比较的模式，以其文本参与匹配
	 * @return other非空且其文本被本模式匹配时返回true
	 */
	public boolean match(MatchPatternInfo other) {
		if (nullPattern(other))
			return false;
		return regex != null ? regex.matcher(other.text).matches() : text.equals(other.text);
	}

	@Override
	public String toString() {
		return text;
	}

	@Override
	public int hashCode() {
		return text.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return text.equals(((MatchPatternInfo) obj).text);
	}
}
