/*
 * Resolves a host name to a reachable IP address through the jcifs name service, and rewrites the
 * host part of a URI, URL or string to a LAN address when one is found. A static block sets up the
 * shared jcifs context once, and every lookup uses its name service client. Candidate addresses
 * are probed in parallel by CheckHostStatusThread. The first probe that succeeds stores its IP in
 * a shared AtomicReference and wakes the caller, who also stops waiting once every probe has
 * removed itself from the shared thread list. Input that already matches an IPv4 literal is
 * returned without any lookup.
 */
package com.gitee.selrelor.com4j.basex;

import com.gitee.selrelor.aocache.annotations.AoWeakCacheable;
import com.google.common.base.Objects;
import com.google.common.net.HostAndPort;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jcifs.Address;
import jcifs.CIFSException;
import jcifs.NameServiceClient;
import jcifs.NetbiosAddress;
import jcifs.context.SingletonContext;
import jcifs.netbios.NbtAddress;
import jcifs.netbios.UniAddress;

public class JcifsUtil {

	private static final NameServiceClient nsc;
	private final static String REG_IPV4 = "^("
			+ "(?:(?:25[0-5]|2[0-4]\\d|[01]?\\d?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|[01]?\\d?\\d)"
			+ ")$";
	static {
		Properties props = new Properties();
		props.setProperty("jcifs.netbios.retryTimeout", "2000");
		try {
			SingletonContext.init(props);
		} catch (CIFSException e) {
			e.printStackTrace();
		}
		nsc = SingletonContext.getInstance().getNameServiceClient();
	}

	/**
	 * Starts one probe for each IPv4-literal candidate and returns the first IP that answers, or
	 * null. With no IPv4 candidates the list is empty, so the wait loop ends at once and the
	 * result is null.
	 */
	private static String firstValidAddress(Address... addrs) {
		final AtomicReference<String> addr = new AtomicReference<String>();
		final List<Thread> threads = Collections
				.synchronizedList(new ArrayList<Thread>(addrs.length));
		for (Address address : addrs) {
			if (IPAddressUtil.isIPv4LiteralAddress(address.getHostAddress())) {
				new CheckHostStatusThread(address, addr, threads).start();
			}
		}
		// wait(100) re-checks both conditions every 100 ms, so a notify that lands between the
		// check and the wait costs at most one extra tick. An interrupt stops the wait and returns
		// whatever has been found so far.
		synchronized (addr) {
			while (addr.get() == null && !threads.isEmpty()) {
				try { // Don't wait indefinitely
					addr.wait(100);
				} catch (final InterruptedException ignored) {
					break;
				}
			}
		}

		return addr.get();
	}

	private static String firstValidAddressChecked(Address... addrs)
			throws UnknownHostException {
		String validAddress = firstValidAddress(addrs);
		if (validAddress == null) {
			throw new UnknownHostException("NOT FOUND REACHABLE HOST ");
		}
		return validAddress;
	}

	/**
	 * 获取windows主机存在的内网IP地址<br>
	 * @param host windows主机的名称
	 * @return
	 * @throws UnknownHostException
	 */
	public static String addressOfLanhost(String host)
			throws UnknownHostException {
		// A null host is returned as null.
		if (host != null && !host.matches(REG_IPV4)) {
			NetbiosAddress[] addrs = nsc.getNbtAllByName(host, 0x00, null,
					null);
			return firstValidAddressChecked(addrs);
		} else {
			return host;
		}
	}

	/**
	 * 获取主机存在的IP地址<br>
	 * 可以是内网地址也可以是外网地址
	 * 不支持域名解析
	 * @param host 主机的名称或ip地址
	 * @return
	 * @throws UnknownHostException
	 */
	public static String hostAddressOf(String host) throws UnknownHostException {
		if (host != null && !host.matches(REG_IPV4)) {
			// If no name-service candidate answers, it falls back to a NetBIOS-only lookup, which
			// throws UnknownHostException when that lookup also finds nothing reachable.
			Address[] addrs = nsc.getAllByName(host, true);
			String validAddress = firstValidAddress(addrs);
			if(validAddress==null) {
				validAddress = addressOfLanhost(host);
			}
			return validAddress;
		} else {
			return host;
		}
	}

	/**
	 * 尝试获取主机存在的IP地址
	 * @param host 主机的名称或ip地址
	 * @return
	 */
	public static String getAddressIfPossible(String host) {
		String address;
		try {
			// A null host comes back as null without an exception, so isResolvableHost(null) is
			// false.
			address = hostAddressOf(host);
		} catch (UnknownHostException e) {
			address = null;
		}
		return address;
	}

	/**
	 * 判断主机名是否可以解析为合法的IP地址<br>
	 * @param host 主机名称或ip地址
	 * @return
	 */
	public static boolean isResolvableHost(String host) {
		String address = getAddressIfPossible(host);
		return address != null;
	}

	/**
	 * 对Windows/Samba主机的内网地址进行解析
	 * @param host 主机名或ip地址
	 * @return 对于域名为非Windows主机，原样返回;
	 * 对于Windows/Samba主机，如果存在内网地址则返回内网地址；其它情况原样返回
	 */
	@AoWeakCacheable(expireAfterAccess=10,expireAfterAccessTimeUnit=TimeUnit.MINUTES)
	private static String resolveHostToInternalAddress(String host) {
		// The annotation caches the result per host for 10 minutes after the last access. A
		// reachable address is used only when it is internal; otherwise the original name is kept.
		try {
			String address = hostAddressOf(host);
			return IPAddressUtil.internalIp(address) ? address : host;
		} catch (UnknownHostException e) {
			return host;
		}
	}

	/**
	 * 解析{@link URI}的主机名为内网地址（如果存在）
	 * @param input
	 * @return 对于域名为非Windows主机，原样返回;
	 * 对于Windows/Samba主机，如果存在内网地址则返回内网地址；其它情况原样返回
	 */
	public static URI changeHostIfLanhost(URI input) {
		// A URI with no host, or with an IPv4 host, is returned as the same instance.
		if (input != null && input.getHost() != null && !input.getHost().matches(REG_IPV4)) {
			final String host = resolveHostToInternalAddress(input.getHost());
			return changeHostUnchecked(input, host);
		} else {
			return input;
		}
	}

	/**
	 * 解析字符串表示的URI的主机名为内网地址（如果存在）
	 * @param input 例如 smb://域名/路径, nfs://192.168.0.105:2049/sdcard/target.apk, 主机:端口，<br>
	 * 不支持 只有主机 部分输入(jcifs不接受smb://域名的点号形式的输入，只能使用smb://域名/这种形式)
	 * @return 对于域名为非Windows主机，原样返回; 对于Windows/Samba主机，如果存在内网地址则返回内网地址；其它情况原样返回
	 */
	public static String changeHostIfLanhost(String input) {
		if (input != null) {
			try {
				// 适用于带scheme的情况
				URI uri = new URI(input);
				if (uri.getHost() != null) {
					return changeHostIfLanhost(uri).toString();
				}
			} catch (URISyntaxException e) {
			}
			try {
				// 适用于主机:端口 smb://192.168.131.23:6753/examples smb://xxx/examples
				HostAndPort hostAndPort = HostAndPort.fromString(input);
				String changed = JcifsUtil.changeHostIfLanhost(URI.create("//" + hostAndPort.toString())).toString();
				return changed.substring(2);
			} catch (Exception e) {
			}
			// 尝试最大化处理
			return changeHostIfLanhost(URI.create(input)).toString();
		} else {
			return input;
		}
	}

	/**
	 * 解析{@link URL}的主机名为内网地址（如果存在）
	 * @param input
	 * @return 对于域名为非Windows主机，原样返回;
	 * 对于Windows/Samba主机，如果存在内网地址则返回内网地址；其它情况原样返回
	 */
	public static URL changeHostIfLanhost(URL input) {
		if (input != null) {
			try {
				return changeHostIfLanhost(input.toURI()).toURL();
			} catch (MalformedURLException | URISyntaxException e) {
				throw new RuntimeException(e);
			}
		} else {
			return input;
		}
	}

	private static URI changeHost(URI bindAddr, String host)
			throws URISyntaxException {
		// When the host is unchanged, the same instance is returned and no new URI is built.
		if (Objects.equal(bindAddr.getHost(), host)) {
			return bindAddr;
		} else {
			// 修改主机名部分
			return new URI(bindAddr.getScheme(), bindAddr.getUserInfo(), host,
					bindAddr.getPort(), bindAddr.getPath(), bindAddr.getQuery(),
					bindAddr.getFragment());
		}
	}

	private static URI changeHostUnchecked(URI bindAddr, String host) {
		try {
			return changeHost(bindAddr, host);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Probes one address. It counts as reachable when the jcifs query returns without
	 * UnknownHostException.
	 */
	static class CheckHostStatusThread extends Thread {
		final Address address;
		final AtomicReference<String> output;
		private final List<Thread> threads;

		public CheckHostStatusThread(Address address,
				AtomicReference<String> output, List<Thread> threads) {
			this.address = address;
			this.output = output;
			this.threads = threads;
			setName(getClass().getSimpleName() + "-thread");
			// The thread registers itself before start(), so the list is already non-empty when
			// the caller's wait loop first checks it.
			this.threads.add(this);
		}

		@Override
		public void run() {
			try {
				String ip = address.getHostAddress();
				if (address instanceof NetbiosAddress) {
					nsc.getNodeStatus(address.unwrap(NbtAddress.class));
				} else if (address instanceof UniAddress) {
					Object inner = ((UniAddress) address).getAddress();
					if (inner instanceof NetbiosAddress) {
						nsc.getNodeStatus((NetbiosAddress) inner);
					} else if (inner instanceof InetAddress) {
						nsc.getByName(ip);
					} else {
						throw new IllegalArgumentException(
								"INVALID ADDRESS Type "
										+ address.getClass().getName());
					}
				} else {
					throw new IllegalArgumentException(
							"INVALID ADDRESS Type "
									+ address.getClass().getName());
				}
				// compareAndSet makes sure only the first success is recorded. notifyAll needs the
				// monitor of output, which the caller waits on.
				if (output.compareAndSet(null, ip)) {
					synchronized (output) {
						output.notifyAll();
					}
				}
			} catch (UnknownHostException e) {
			} finally {
				// Runs on every exit, including the IllegalArgumentException for an unsupported
				// address type, so the caller's empty-list check can end.
				threads.remove(this);
			}
		}
	}
}
