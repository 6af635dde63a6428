/*
 * Checks JcifsUtil against an SMB host on a test LAN: resolving its name, passing literal
 * addresses and null through, failing on an unknown name, and swapping the host part of strings,
 * URLs and URIs.
 */
package com.gitee.selrelor.com4j.basex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;

import org.junit.Test;

/**
 * Runs against FILESRV, the Samba host that src/test/lanhost.sh starts at 192.168.77.1.
 */
public class JcifsUtilTest {
	private static final String UNKNOWN = "NOSUCHHOST";

	@Test
	public void resolvesLanhostByName() throws Exception {
		assertEquals("192.168.77.1", JcifsUtil.addressOfLanhost("FILESRV"));
		assertEquals("192.168.77.1", JcifsUtil.hostAddressOf("FILESRV"));
		assertEquals("10.1.2.3", JcifsUtil.addressOfLanhost("10.1.2.3"));
		assertEquals("10.1.2.3", JcifsUtil.hostAddressOf("10.1.2.3"));
		assertNull(JcifsUtil.addressOfLanhost(null));
		assertNull(JcifsUtil.hostAddressOf(null));
	}

	@Test
	public void unknownHostIsNotResolved() {
		// Only addressOfLanhost throws for an unknown name; the other two report failure as null
		// and false.
		try {
			JcifsUtil.addressOfLanhost(UNKNOWN);
			fail();
		} catch (UnknownHostException expected) {
		}
		assertNull(JcifsUtil.getAddressIfPossible(UNKNOWN));
		assertFalse(JcifsUtil.isResolvableHost(UNKNOWN));
	}

	@Test
	public void changeHostIfLanhost() throws Exception {
		// Only the host is replaced; scheme, port, path and query stay, and a bare host:port
		// string works too.
		assertEquals("smb://192.168.77.1/share/a", JcifsUtil.changeHostIfLanhost("smb://FILESRV/share/a"));
		assertEquals("192.168.77.1:445", JcifsUtil.changeHostIfLanhost("FILESRV:445"));
		assertEquals(new URL("http://192.168.77.1:8080/a/b?x=1"),
				JcifsUtil.changeHostIfLanhost(new URL("http://FILESRV:8080/a/b?x=1")));
		URI local = URI.create("smb://localhost/share/");
		// A localhost URI comes back as the same instance, and an unknown host leaves the string
		// unchanged instead of throwing.
		assertSame(local, JcifsUtil.changeHostIfLanhost(local));
		assertEquals("smb://" + UNKNOWN + "/share/", JcifsUtil.changeHostIfLanhost("smb://" + UNKNOWN + "/share/"));
	}
}
