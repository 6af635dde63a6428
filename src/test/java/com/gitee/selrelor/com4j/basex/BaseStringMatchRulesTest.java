/*
 * Tests the rule table of BaseStringMatchRules through a subclass whose parseRule builds rules
 * with StringMatchRule.create. A rule is an optional <prefix> and a body, each read as a
 * MatchPatternInfo, and its key joins them without the brackets, so <usb>/ttyUSB\d+/ has the key
 * usb/ttyUSB\d+/.
 */
package com.gitee.selrelor.com4j.basex;

import static com.gitee.selrelor.com4j.basex.BaseStringMatchRules.StringMatchRule.create;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gitee.selrelor.com4j.basex.BaseStringMatchRules.StringMatchRule;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.Test;

public class BaseStringMatchRulesTest {
	static class Rules extends BaseStringMatchRules {
		@Override
		protected StringMatchRule parseRule(String input) {
			return StringMatchRule.create(input);
		}
	}

	@Test
	public void looksUpRuleOfInput() {
		Rules rules = new Rules();
		rules.addRules("COM1, /COM\\d+/, <usb>/ttyUSB\\d+/");
		// COM7 misses the plain rule COM1 and is taken by the regex at index 1; the pattern field
		// holds the key form.
		assertEquals("/COM\\d+/", rules.getRule("COM7").pattern);
		assertEquals(1, rules.indexOf(rules.getRule("COM7")));
		assertEquals("usb/ttyUSB\\d+/", rules.getRuleCached("<usb>ttyUSB0").pattern);
	}

	@Test
	public void ruleParsesPrefixAndBody() {
		StringMatchRule rule = create("<usb>/ttyUSB\\d+/");
		assertEquals("usb/ttyUSB\\d+/", rule.keyOfRule());
		assertEquals(MatchPatternInfo.of("usb"), rule.prefix);
		assertEquals(MatchPatternInfo.of("/ttyUSB\\d+/"), rule.patternInfo);
		assertNull(create("COM1").prefix);
		assertEquals(MatchPatternInfo.ANY, create("</*/>lpt1").prefix);
		assertTrue(create(null).nullRule());
		assertTrue(create("").nullRule());
	}

	@Test
	public void ruleMatchesPrefixAndBody() {
		StringMatchRule usb = create("<usb>/ttyUSB\\d+/");
		assertTrue(usb.match(create("<usb>ttyUSB0")));
		assertTrue(usb.match("<usb>ttyUSB0"));
		// A prefixed rule needs the same prefix on the input; a missing or different one fails.
		assertFalse(usb.match(create("<acm>ttyUSB0")));
		assertFalse(usb.match(create("ttyUSB0")));

		StringMatchRule plain = create("COM1");
		assertTrue(plain.match(create("COM1")));
		// A rule without a prefix rejects prefixed input, and plain text matches only equal text.
		assertFalse(plain.match(create("<usb>COM1")));
		assertFalse(plain.match(create("COM12")));

		StringMatchRule anyPrefix = create("</*/>lpt1");
		assertTrue(anyPrefix.match(create("lpt1")));
		assertTrue(anyPrefix.match(create("<any>lpt1")));

		StringMatchRule regex = create("/COM\\d+/");
		assertTrue(regex.match(create("COM12")));
		assertFalse(regex.match(create("xCOM12")));

		// Null and empty rules match nothing, and a null string input fails.
		assertFalse(create(null).match(create("COM1")));
		assertFalse(create("").match(create("")));
		assertFalse(plain.match((String) null));
	}

	@Test
	public void editsRuleTable() {
		Rules rules = new Rules();
		// "<a>b" and "ab" share the key "ab": the first one of a string is kept
		rules.addRules("<a>b, COM1\t<usb>x\nab\r\fCOM1");
		// Keys keep the order of their first appearance, and the second COM1 adds nothing; rules
		// may be split by comma, tab, newline or \r\f.
		assertEquals(Arrays.asList("ab", "COM1", "usbx"), new ArrayList<>(rules.patterns()));
		assertEquals(MatchPatternInfo.of("a"), rules.getRuleByPattern("<a>b").prefix);

		// Unlike a repeated key in addRules, addRule overwrites the rule under ab and keeps its
		// index 0.
		rules.addRule("ab");
		assertNull(rules.getRuleByPattern("ab").prefix);
		assertEquals(0, rules.indexOf(create("ab")));

		// replace changes only keys already present, so COM2 is not added.
		rules.replace("<a>b");
		assertEquals(MatchPatternInfo.of("a"), rules.getRuleByPattern("ab").prefix);
		rules.replace("COM2");
		assertNull(rules.getRuleByPattern("COM2"));

		rules.removeKey("<usb>x");
		assertEquals(2, rules.sizeOfRules());
		assertEquals(Arrays.asList(create("<a>b"), create("COM1")), new ArrayList<>(rules.allRules()));
		rules.clearRules();
		assertEquals(0, rules.sizeOfRules());
	}

	@Test
	public void lookupOrder() {
		Rules rules = new Rules();
		rules.addRules("/COM\\d+/ /COM.*/ COM1 /.*/ <usb>/ttyUSB\\d+/");
		assertSame(rules.getRuleByPattern("COM1"), rules.getRule("COM1"));
		assertSame(rules.getRuleByPattern("/COM\\d+/"), rules.getRule("COM7"));
		assertSame(rules.getRuleByPattern("/COM.*/"), rules.getRule("COMx"));
		assertNull(rules.getRule("ttyS0"));
		assertSame(rules.getRuleByPattern("/.*/"), rules.getRule("/.*/"));
		assertNull(rules.getRule(""));
		assertEquals(-1, rules.indexOf(rules.getRule("ttyS0")));

		// getRuleCached reports no match as a null rule, not null; its two-argument form takes the
		// prefix apart, and a body carrying <acm> or an empty prefix finds nothing.
		assertTrue(rules.getRuleCached("ttyS0").nullRule());
		assertSame(rules.getRuleByPattern("usb/ttyUSB\\d+/"), rules.getRuleCached("usb", "ttyUSB0"));
		assertTrue(rules.getRuleCached("usb", "<acm>ttyUSB0").nullRule());
		assertTrue(rules.getRuleCached("", "ttyUSB0").nullRule());
	}

	@Test
	public void prefixQuotes() {
		// Brackets are dropped, while text without them and null pass through; a null prefix is
		// wrapped as empty brackets.
		assertEquals("ab", BaseStringMatchRules.stripQuoteOfPrefix("<a>b"));
		assertEquals("ab", BaseStringMatchRules.stripQuoteOfPrefix("ab"));
		assertNull(BaseStringMatchRules.stripQuoteOfPrefix(null));
		assertEquals("<a>b", BaseStringMatchRules.wrapMatchRule("a", "b"));
		assertEquals("<>b", BaseStringMatchRules.wrapMatchRule(null, "b"));
	}
}
