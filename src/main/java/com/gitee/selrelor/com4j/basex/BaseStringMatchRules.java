/*
 * Keeps an ordered registry of string match rules, guarded by a read-write lock, and finds the
 * rule that matches a given input text. A rule text may begin with a prefix in angle brackets.
 * StringMatchRule splits that prefix from the body with RULE_FMT_REGEX, parses each part into a
 * MatchPatternInfo, and stores the text with the brackets removed as its key. Subclasses supply
 * parseRule. Each mutator takes the write lock, changes the map and calls clearCache, whose
 * annotation ties it to the cached results of getRuleCached(String). getRule first tries an exact
 * key lookup, then scans the rules in insertion order for the first one that matches the parsed
 * input.
 */
package com.gitee.selrelor.com4j.basex;

import com.gitee.selrelor.aocache.annotations.AoClear;
import com.gitee.selrelor.aocache.annotations.AoWeakCacheable;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseStringMatchRules {
	/**
	 * Group 1 captures the text between a leading "<" and the next ">", and group 2 captures the
	 * rest: "<a>b" gives "a" and "b", while "abc" gives null and "abc". Since "." excludes line
	 * terminators, only text containing them fails to match.
	 */
	private static final String RULE_FMT_REGEX = "^(?:<(.*?)>)?(.*)$";

	public static class StringMatchRule {
		public final String pattern;
		public final MatchPatternInfo patternInfo;
		/**
		 * Built from the bracketed text; px is "" when there are no brackets and null when
		 * withPrefix is false, and MatchPatternInfo.of decides what each becomes.
		 */
		public final MatchPatternInfo prefix;

		public StringMatchRule() {
			this(null);
		}

		public StringMatchRule(String pattern) {
			this(pattern, true);
		}

		public StringMatchRule(String pattern, boolean withPrefix) {
			// A null or empty pattern leaves patternInfo and prefix null, so nullRule() reports
			// true.
			if (!Strings.isNullOrEmpty(pattern)) {
				String px = null;
				if (withPrefix) {
					Pattern p = Pattern.compile(RULE_FMT_REGEX);
					Matcher m = p.matcher(pattern);
					// Throws IllegalArgumentException for text the regex rejects, which means text
					// containing a line terminator.
					Preconditions.checkArgument(m.matches(), "INVALID pattern %s", pattern);
					px = Strings.nullToEmpty(m.group(1));
					pattern = m.group(2);
					// The key drops the brackets, so "<a>b" is stored as "ab", the same form
					// stripQuoteOfPrefix produces for lookups.
					this.pattern = px + pattern;
					if ("/*/".equals(px))
						px = "/.*/";
				} else {
					this.pattern = pattern;
				}

				this.patternInfo = MatchPatternInfo.of(pattern);
				this.prefix = MatchPatternInfo.of(px);
			} else {
				this.patternInfo = null;
				this.prefix = null;
				this.pattern = pattern;
			}
		}

		public boolean nullRule() {
			if (pattern == null || patternInfo == null || patternInfo.nullPattern())
				return true;
			return false;
		}

		public String keyOfRule() {
			return pattern;
		}

		public boolean match(StringMatchRule matchRule) {
			if (nullRule() || nullRule(matchRule))
				return false;
			// The bodies must match. A non-null, non-ANY prefix must also match the input's
			// prefix. An ANY prefix accepts any input prefix. A null-pattern prefix requires the
			// input to have none either.
			boolean matched = patternInfo.match(matchRule.patternInfo);
			if (!MatchPatternInfo.nullPattern(prefix)) {
				if (!MatchPatternInfo.ANY.equals(prefix))
					matched &= prefix.match(matchRule.prefix);
			} else {
				matched &= MatchPatternInfo.nullPattern(matchRule.prefix);
			}
			return matched;
		}

		/**
		 * 将输入实例转换为匹配目标
		 * 
		 * @param input
		 * @return
		 */
		public boolean match(String input) {
			if (input != null) {
				// The input is split into prefix and body only when this rule holds a prefix
				// object, so both sides are parsed alike before they are compared.
				StringMatchRule rule = create(input, prefix != null);
				return match(rule);
			} else {
				return false;
			}
		}

		public static StringMatchRule create(String pattern, boolean withPrefix) {
			return new StringMatchRule(pattern, withPrefix);
		}

		public static StringMatchRule create(String pattern) {
			return create(pattern, true);
		}

		public static boolean nullRule(StringMatchRule rule) {
			if (rule == null || rule.nullRule())
				return true;
			return false;
		}

		@Override
		public String toString() {
			return "StringMatchRule ["
					+ (pattern != null ? "pattern=" + pattern + ", " : "")
					+ (patternInfo != null ? "patternInfo=" + patternInfo + ", " : "")
					+ (prefix != null ? "prefix=" + prefix : "") + "]";
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((pattern == null) ? 0 : pattern.hashCode());
			result = prime * result + ((patternInfo == null) ? 0 : patternInfo.hashCode());
			result = prime * result + ((prefix == null) ? 0 : prefix.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			StringMatchRule other = (StringMatchRule) obj;
			if (pattern == null) {
				if (other.pattern != null)
					return false;
			} else if (!pattern.equals(other.pattern))
				return false;
			if (patternInfo == null) {
				if (other.patternInfo != null)
					return false;
			} else if (!patternInfo.equals(other.patternInfo))
				return false;
			if (prefix == null) {
				if (other.prefix != null)
					return false;
			} else if (!prefix.equals(other.prefix))
				return false;
			return true;
		}
	}

	/**
	 * Order matters: getRule returns the first matching rule in this order, and indexOf counts
	 * positions in it.
	 */
	private final LinkedHashMap<String, StringMatchRule> rules = new LinkedHashMap<>();
	private final ReadWriteLock ruleLock = new ReentrantReadWriteLock();
	/**
	 * Returned by getRuleCached instead of null; its pattern is null, so nullRule() is true.
	 */
	private static final StringMatchRule NULL_RULE = new StringMatchRule();

	protected BaseStringMatchRules addRule(StringMatchRule rule) {
		Lock lock = ruleLock.writeLock();
		lock.lock();
		try {
			// Re-adding an existing key replaces the rule but keeps its original position in the
			// LinkedHashMap.
			rules.put(rule.keyOfRule(), rule);
			clearCache();
		} finally {
			lock.unlock();
		}
		return this;
	}

	/**
	 * @return this对象
	 */
	public BaseStringMatchRules addRule(String rule) {
		return addRule(parseRule(rule));
	}

	/**
	 * @param rules 以空格、逗号、制表符、换行符、回车符、换页符分隔的规则字串
	 * @return this对象
	 */
	public BaseStringMatchRules addRules(String rules) {
		// Parsing runs before the lock is taken, so subclass parseRule code runs outside the write
		// lock; putAll replaces rules already registered under the same keys.
		LinkedHashMap<String, StringMatchRule> rs = parseRules(rules);
		Lock lock = ruleLock.writeLock();
		lock.lock();
		try {
			this.rules.putAll(rs);
			clearCache();
		} finally {
			lock.unlock();
		}
		return this;
	}

	/**
	 * @return this对象
	 */
	public BaseStringMatchRules removeKey(String key) {
		Lock lock = ruleLock.writeLock();
		lock.lock();
		try {
			// The key is normalized like stored patterns, so "<a>b" and "ab" remove the same
			// entry.
			rules.remove(stripQuoteOfPrefix(key));
			clearCache();
		} finally {
			lock.unlock();
		}
		return this;
	}

	/**
	 * @param value
	 * @return this对象
	 */
	public BaseStringMatchRules replace(String value) {
		StringMatchRule r = parseRule(value);
		Lock lock = ruleLock.writeLock();
		lock.lock();
		try {
			TypeUtils.replace(rules, r.keyOfRule(), r);
			clearCache();
		} finally {
			lock.unlock();
		}
		return this;
	}

	/**
	 * @return this对象
	 */
	public BaseStringMatchRules clearRules() {
		clearCache();
		Lock lock = ruleLock.writeLock();
		lock.lock();
		try {
			rules.clear();
			clearCache();
		} finally {
			lock.unlock();
		}
		return this;
	}

	/**
	 * The body does nothing. The annotation names getRuleCached(String), whose cached results must
	 * be dropped whenever the rule set changes, which is why every mutator calls this.
	 */
	@AoClear(methodName = "getRuleCached", parameterTypes = { String.class })
	public BaseStringMatchRules clearCache() {
		return this;
	}

	public Set<String> patterns() {
		Lock lock = ruleLock.readLock();
		lock.lock();
		try {
			// keySet is a view backed by the map, and the read lock is held only while it is
			// obtained, so callers iterating it see later changes.
			return rules.keySet();
		} finally {
			lock.unlock();
		}
	}

	public Collection<StringMatchRule> allRules() {
		Lock lock = ruleLock.readLock();
		lock.lock();
		try {
			// Also a live view of the map, subject to the same limits as patterns().
			return rules.values();
		} finally {
			lock.unlock();
		}
	}

	public int sizeOfRules() {
		Lock lock = ruleLock.readLock();
		lock.lock();
		try {
			return rules.size();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 将规则字串解析为StringMatchRule，由子类实现
	 * 
	 * @param input
	 * @return
	 */
	protected abstract StringMatchRule parseRule(String input);

	/**
	 * @param input 输入实例文本
	 * @return 如果存在匹配输入实例的规则则返回对应的StringMatchRule，否则返回null
	 */
	public StringMatchRule getRule(String input) {
		// Null or empty input finds nothing and is never parsed.
		if (Strings.isNullOrEmpty(input))
			return null;

		StringMatchRule r;
		Lock lock = ruleLock.readLock();
		lock.lock();
		try {
			// Fast path: exact lookup after the brackets are stripped, so "<a>b" looks up "ab".
			if ((r = rules.get(stripQuoteOfPrefix(input))) != null) {
				return r;
			}
			// 检查是否存在满足条件的规则
			final StringMatchRule inputPattern = StringMatchRule.create(input);
			// tryFind returns the first accepted rule in insertion order, or null through orNull.
			return Iterables.tryFind(rules.values(), new Predicate<StringMatchRule>() {
				@Override
				public boolean apply(StringMatchRule rule) {
					// 模式与前缀都是默认匹配的规则不参与匹配
					if ((rule.patternInfo.isDefaultMatch() && (rule.prefix == null || rule.prefix.isDefaultMatch())))
						return false;
					else if (rule.match(inputPattern))
						return true;
					return false;
				}
			}).orNull();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * @param matchRule
	 * @return 如果存在，返回0开始的索引，否则返回-1
	 */
	public int indexOf(StringMatchRule matchRule) {
		int index = -1;
		if (matchRule == null || matchRule.nullRule())
			return index;
		Lock lock = ruleLock.readLock();
		lock.lock();
		try {
			for (StringMatchRule r : rules.values()) {
				// The index is incremented before the comparison, so the first entry yields 0;
				// equality compares pattern, patternInfo and prefix.
				++index;
				if (r.equals(matchRule))
					return index;
			}
			return -1;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 去除【匹配前缀】两侧的尖括号"&lt;&gt;"，保留前缀文本。pattern按格式"^(?:<(.*?)>)?(.*)$"解析。
	 * 
	 * @param pattern 待处理的文本
	 * @return 去除【匹配前缀】尖括号后的文本
	 */
	public static String stripQuoteOfPrefix(String pattern) {
		// For example, "<x>y" becomes "xy", "<>y" becomes "y", and "y" stays as it is; text
		// containing line terminators is returned unchanged.
		if (!Strings.isNullOrEmpty(pattern)) {
			Pattern p = Pattern.compile(RULE_FMT_REGEX);
			Matcher m = p.matcher(pattern);
			if (m.matches())
				pattern = Strings.nullToEmpty(m.group(1)) + m.group(2);
		}
		return pattern;
	}

	/**
	 * 将【匹配前缀】部分和文本组合为【匹配前缀】<prefix><text>。<br>
	 * 等同于String.format("<%s>%s", Strings.nullToEmpty(prefix), Strings.nullToEmpty(portName))
	 * 
	 * @param prefix   【匹配前缀】部分，null将转化为""
	 * @param portName 最终返回文本的后缀部分，null将转化为""
	 * @return 【匹配前缀】<prefix><text>
	 */
	public static String wrapMatchRule(String prefix, String portName) {
		// For example, wrapMatchRule("/", "a") gives "</>a".
		return new StringBuilder("<").append(Strings.nullToEmpty(prefix)).append(">")
				.append(Strings.nullToEmpty(portName)).toString();
	}

	/**
	 * getRule的缓存版本，没有匹配的规则时返回空规则而不是null。
	 * 
	 * @param input 输入实例文本
	 * @return 如果存在匹配输入实例的规则则返回对应的StringMatchRule，否则返回空规则(nullRule()为true)
	 * @see #getRule(String)
	 */
	@AoWeakCacheable(expireAfterAccess = 60, expireAfterAccessTimeUnit = TimeUnit.SECONDS)
	public StringMatchRule getRuleCached(String input) {
		StringMatchRule r = getRule(input);
		// A miss yields the shared NULL_RULE, so callers test nullRule() rather than null.
		return r == null ? NULL_RULE : r;
	}

	/**
	 * getRuleCached的替代方法，提供附加前缀参数。如果getRuleCached(input)结果为空规则且input不包含【匹配前缀】，
	 * 则以additionalPrefix为【匹配前缀】重构规则字串，返回getRuleCached(String.format("<%s>%s", additionalPrefix, pattern))的结果。
	 * 
	 * @param additionalPrefix 附加的【匹配前缀】
	 * @param input            输入实例文本
	 * @return 如果存在匹配输入实例的规则则返回对应的StringMatchRule，否则返回空规则(nullRule()为true)
	 */
	public StringMatchRule getRuleCached(String additionalPrefix, String input) {
		StringMatchRule rule = getRuleCached(input);
		// The fallback runs only when the direct lookup missed and a non-empty prefix was
		// supplied.
		if (rule.nullRule() && !Strings.isNullOrEmpty(additionalPrefix)) {
			// 使用商定前缀（如"/"）
			StringMatchRule inputRule = StringMatchRule.create(input);
			// 仅在input不包含前缀时才可使用商定前缀
			if (inputRule.prefix == null) {
				String matchRule = wrapMatchRule(additionalPrefix, inputRule.pattern);
				rule = getRuleCached(matchRule);
			}
		}
		return rule;
	}

	/**
	 * 获取用输入pattern精确注册的StringMatchRule
	 * 
	 * @param pattern 待精确匹配的pattern
	 * @return
	 */
	public StringMatchRule getRuleByPattern(String pattern) {
		// Exact key lookup only, with no pattern matching; the brackets are stripped to match the
		// stored keys.
		if (!Strings.isNullOrEmpty(pattern)) {
			pattern = stripQuoteOfPrefix(pattern);
			Lock lock = ruleLock.readLock();
			lock.lock();
			try {
				return rules.get(pattern);
			} finally {
				lock.unlock();
			}
		} else {
			return null;
		}
	}

	@Override
	public String toString() {
		Lock lock = ruleLock.readLock();
		lock.lock();
		try {
			return "BaseStringMatchRules [rules=" + rules + "]";
		} finally {
			lock.unlock();
		}
	}

	private static final List<String> elementsOf(String input, String delim) {
		List<String> list = new ArrayList<>();
		if (input == null || delim == null)
			return list;
		// Each character of delim counts as a separator and empty tokens are dropped, so ",,a  b"
		// yields [a, b].
		StringTokenizer st = new StringTokenizer(input, delim);
		while (st.hasMoreTokens())
			list.add(st.nextToken());
		return list;
	}

	/**
	 * @param rules 以空格（" "）、制表符（"\t"）、换行符("\n")、回车("\r")、换页("\f")、逗号(",")分隔规则字串
	 * @return 解析后的规则映射表
	 */
	protected LinkedHashMap<String, StringMatchRule> parseRules(String rules) {
		LinkedHashMap<String, StringMatchRule> m = new LinkedHashMap<>();
		if (rules != null) {
			// A single rule therefore cannot contain a space, comma, tab, newline, carriage return
			// or form feed.
			List<String> rulelist = elementsOf(rules, " ,\t\n\r\f");
			StringMatchRule rule;
			for (String r : rulelist) {
				rule = parseRule(r);
				// Keyed by rule.pattern, the same text keyOfRule returns, so batch and single
				// additions use the same keys.
				TypeUtils.putIfAbsent(m, rule.pattern, rule);
			}
		}
		return m;
	}
}
