/*
 * Runs each feature once as a caller would and prints the results: port names looked up in a rule
 * table with their index and cached result, field access through both descriptor flavours, generic
 * type resolution against a subclass, and host rewriting through JcifsUtil.
 */
package com.gitee.selrelor.com4j.basex;

import com.gitee.selrelor.com4j.basex.bean.jdk.descriptor.FieldPropertyDescriptor;
import com.gitee.selrelor.com4j.basex.reflection.generics.TypeResolution;

import java.util.List;

/**
 * The README's example: every job of the library called as a caller would. Start the LAN host
 * first (src/test/lanhost.sh).
 */
public class Example {
	public static class Base<T> {
		public List<T> items;
	}

	/**
	 * Binding T to String lets items resolve to List<String> against Port.
	 */
	public static class Port extends Base<String> {
		public String deviceName;
		public final int baudRate = 9600;
	}

	static class PortRules extends BaseStringMatchRules {
		@Override
		protected StringMatchRule parseRule(String input) {
			return StringMatchRule.create(input);
		}
	}

	public static void main(String[] args) throws Exception {
		PortRules rules = new PortRules();
		rules.addRules("COM1, /COM\\d+/, <usb>/ttyUSB\\d+/, </*/>lpt1");
		// ttyS0 matches no rule, so getRule gives null and indexOf gives -1.
		for (String input : new String[] { "COM1", "COM7", "<usb>ttyUSB0", "<any>lpt1", "ttyS0" }) {
			BaseStringMatchRules.StringMatchRule rule = rules.getRule(input);
			System.out.println(input + " -> " + rule + " at " + rules.indexOf(rule) + ", cached: "
					+ rules.getRuleCached(input));
		}
		System.out.println("ttyUSB0 with prefix usb -> " + rules.getRuleCached("usb", "ttyUSB0"));

		Port port = new Port();
		// The column-style name finds deviceName; getName() is what the static accessors take
		// back.
		FieldPropertyDescriptor name = FieldPropertyDescriptor.create(port, "device_name");
		// Accessors are invoked with a null receiver and take the bean, the property name and, for
		// writing, the value.
		name.getWriteMethod().invoke(null, port, name.getName(), "ttyUSB0");
		System.out.println(name.getName() + " = " + name.getReadMethod().invoke(null, port, name.getName()));
		com.gitee.selrelor.com4j.basex.bean.openbeans.descriptor.FieldPropertyDescriptor items, baudRate;
		items = com.gitee.selrelor.com4j.basex.bean.openbeans.descriptor.FieldPropertyDescriptor.create(port, "items");
		baudRate = com.gitee.selrelor.com4j.basex.bean.openbeans.descriptor.FieldPropertyDescriptor.create(port, "BAUD_RATE");
		// baudRate is final, so its write method is expected to print as null.
		System.out.println("items: " + items.getPropertyGenericType(port) + ", baudRate = "
				+ baudRate.getReadMethod().invoke(null, port, baudRate.getName()) + ", write method "
				+ baudRate.getWriteMethod());
		System.out.println("resolved: " + TypeResolution.resolveType(Port.class, items.getField().getGenericType()));

		System.out.println("FILESRV: " + JcifsUtil.addressOfLanhost("FILESRV") + ", "
				+ JcifsUtil.changeHostIfLanhost("smb://FILESRV/share/"));
	}
}
