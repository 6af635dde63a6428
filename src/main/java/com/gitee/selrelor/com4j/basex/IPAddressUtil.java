package com.gitee.selrelor.com4j.basex;

import com.google.common.net.InetAddresses;

public class IPAddressUtil {
	/**
	 * @param src 待检查的文本
	 * @return src是否为点分四段的IPv4地址
	 */
	public static boolean isIPv4LiteralAddress(String src) {
		// Guava also accepts IPv6 literals, which always contain ':', so rejecting ':' leaves only
		// dotted IPv4.
		return src != null && src.indexOf(':') < 0 && InetAddresses.isInetAddress(src);
	}

	/**
	 * @param ip IPv4地址
	 * @return ip是否为内网地址(10/8, 172.16/12, 192.168/16)
	 */
	public static boolean internalIp(String ip) {
		return isIPv4LiteralAddress(ip) && InetAddresses.forString(ip).isSiteLocalAddress();
	}
}
