/*
 * Checks rules that need no network. These are the order in which EnvironmentProxySelector lists
 * proxies taken from system properties, and how CollectiveProgressListener sums its members'
 * reports, including reports from several threads. It also checks how DownloadResult truncates
 * download time.
 */
package net.sourceforge.soldefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.sourceforge.soldefen.proxy.EnvironmentProxySelector;

import org.junit.Assume;
import org.junit.Test;

public class RulesTest {

	private static Proxy proxy(Proxy.Type type, String host, int port) {
		return new Proxy(type, new InetSocketAddress(host, port));
	}

	@Test
	public void proxySelectorOrdersPropertiesByScheme() {
		for(String variable : new String[]{ "http_proxy", "https_proxy", "socks_proxy" }) {
			// Assume skips the test, rather than failing it, when any of these variables is set,
			// so the expected lists depend only on the properties set below.
			Assume.assumeTrue(null == System.getenv(variable));
		} // end for
		EnvironmentProxySelector selector = new EnvironmentProxySelector();
		Properties saved = (Properties) System.getProperties().clone();
		try {
			assertEquals(Arrays.asList(Proxy.NO_PROXY), selector.select(URI.create("http://example.test/")));

			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "8080");
			System.setProperty("https.proxyHost", "127.0.0.2");
			System.setProperty("socks.proxyHost", "127.0.0.3");
			System.setProperty("socks.proxyPort", "1080");
			Proxy http = proxy(Proxy.Type.HTTP, "127.0.0.1", 8080);
			// https.proxyPort is left unset, so this entry uses DEFAULT_PROXY_PORT.
			Proxy https = proxy(Proxy.Type.HTTP, "127.0.0.2", EnvironmentProxySelector.DEFAULT_PROXY_PORT);
			Proxy socks = proxy(Proxy.Type.SOCKS, "127.0.0.3", 1080);
			assertEquals(Arrays.asList(http, https, socks), selector.select(URI.create("http://example.test/")));
			// The proxy for the URI's scheme comes first, matched regardless of case, then the
			// other HTTP-type one, with SOCKS last. The https entry is still of type HTTP.
			assertEquals(Arrays.asList(https, http, socks), selector.select(URI.create("HTTPS://example.test/")));
		} finally {
			System.setProperties(saved);
		}
	}

	@Test
	public void collectiveListenerSumsMembers() throws Exception {
		final long[] last = new long[2];
		CollectiveProgressListener collective = new CollectiveProgressListener(new ProgressListener() {
			public void update(URI uri, long totalBytesRead, long contentLength) {
				last[0] = totalBytesRead;
				last[1] = contentLength;
			}
		});
		URI uri = URI.create("http://example.test/");
		ProgressListener first = collective.getMember();
		ProgressListener second = collective.getMember();
		first.update(uri, 100, 400);
		second.update(uri, 250, 400);
		first.update(uri, 300, 400);
		// Each member keeps only its latest report and the collective sums them. The first
		// member's 300 replaces its 100, so the totals are 300 + 250 = 550 bytes of 400 + 400 =
		// 800.
		assertArrayEquals(new long[]{ 550, 800 }, last);

		// Pieces report from their own threads at once
		final URI shared = URI.create("http://example.test/shared");
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<?>> pieces = new ArrayList<Future<?>>();
		for(int i=0; i<4; i++) {
			pieces.add(pool.submit(() -> {
				for(int j=0; j<1000; j++) {
					// Each getMember call adds a new member, so 4 threads times 1000 members, each
					// reporting 1 of 1, must total 4000 of 4000 with no update lost.
					collective.getMember().update(shared, 1, 1);
				} // end for j
			}));
		} // end for i
		for(Future<?> piece : pieces) {
			piece.get();
		} // end for
		pool.shutdown();
		assertArrayEquals(new long[]{ 4000, 4000 }, last);

		try {
			// Only members may report; the collective refuses updates sent to it directly.
			collective.update(uri, 1, 1);
			throw new AssertionError("direct update was accepted");
		} catch (UnsupportedOperationException expected) {
		} // end catch
	}

	@Test
	public void downloadTimeIsTruncatedAndNeverNegative() {
		// From 1000 to 3999 is 2999 ms, which truncates to 2 seconds. An end of 0 after a start of
		// 5000 would be negative and gives 0.
		assertEquals(2, new DownloadResult(null, 200, "OK", 0, 0, 0, null, 1000, 3999, (java.io.OutputStream) null).getDownloadTimeSeconds());
		assertEquals(0, new DownloadResult(null, 200, "OK", 0, 0, 0, null, 5000, 0, (java.io.OutputStream) null).getDownloadTimeSeconds());
	}

}
