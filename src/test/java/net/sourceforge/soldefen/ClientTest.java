/*
 * Drives Client's download methods against a TestServer started before and stopped after each
 * test. Each test checks the DownloadResult array, the files or streams written, and the request
 * log that server threads fill in while downloads run. The tests cover file and stream targets,
 * POST bodies, four-range downloads with progress, proxies with credentials, failures returned
 * inside results, and array-length checks.
 */
package net.sourceforge.soldefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.sourceforge.soldefen.proxy.EnvironmentProxySelector;

import org.apache.commons.httpclient.util.DateUtil;
import org.apache.commons.io.output.NullOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TestServer server;
	/**
	 * JUnit builds a new instance for every test method, so each test gets its own client with
	 * every constructor argument null.
	 */
	private final Client client = new Client(null, null, null, null, null, null, null, null);

	@Before
	public void start() throws Exception {
		server = new TestServer();
		server.files.put("/a.txt", "first".getBytes());
		server.files.put("/b.txt", "second".getBytes());
		// TestServer declares ten bytes more than it sends for /short, so a download of it ends
		// early.
		server.files.put("/short", "0123456789".getBytes());
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Returns the logged request lines that start with prefix. Each line reads method, URI, then
	 * Range, so a prefix such as "GET /memory bytes=" matches only GETs that carry a Range header.
	 */
	private List<String> requests(String prefix) {
		List<String> found = new ArrayList<String>();
		// Iterating a synchronized list needs its lock held, because server threads may append to
		// it at the same time.
		synchronized(server.requests) {
			for(String request : server.requests) {
				if(request.startsWith(prefix)) {
					found.add(request);
				} // end if
			} // end for
		}
		return found;
	}

	@Test
	public void downloadsToFilesInOrderWithServerTime() throws Exception {
		// The first target's parent folders do not exist, so the download must create them; the
		// results follow the order of the URI array.
		File[] files = {
				new File(folder.getRoot(), "missing/dir/b.txt")
				, new File(folder.getRoot(), "a.txt")
				};
		DownloadResult[] results = client.download(new URI[]{ server.uri("/b.txt"), server.uri("/a.txt") }, files, null);

		assertEquals(server.uri("/b.txt"), results[0].getURI());
		assertEquals(files[0], results[0].getFileDestination());
		assertEquals("second", new String(Files.readAllBytes(files[0].toPath())));
		assertEquals("first", new String(Files.readAllBytes(files[1].toPath())));
		// The file's modification time must equal the server's Last-Modified header.
		assertEquals(DateUtil.parseDate(TestServer.LAST_MODIFIED).getTime(), files[0].lastModified());
	}

	@Test
	public void downloadsToStreamWithGet() throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DownloadResult[] results = client.download(server.uri("/a.txt"), stream, null);

		assertEquals(200, results[0].getServerResponseCode());
		assertEquals("first", stream.toString());
		// The prefix would also match ranged GETs, so a count of one shows that this five-byte
		// resource is fetched in a single request.
		assertEquals(1, requests("GET /a.txt").size());

		results = client.download(server.uri("/huge"), NullOutputStream.NULL_OUTPUT_STREAM, null);
		assertNull(results[0].getError());
		// /huge sends 2^31 + 1 = 2147483649 bytes without Accept-Ranges, two past the largest int,
		// so the total must be counted in a long.
		assertEquals((1L << 31) + 1, results[0].getTotalBytesRead());
	}

	@Test
	public void postsFormBody() throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		client.download(server.uri("/form"), stream, new PostParameter[]{
				new PostParameter("a", "1 2")
				, new PostParameter("b", "x&y")
				});

		// The server echoes the body, which shows the pairs are form-encoded in order: the space
		// becomes + and the & inside a value becomes %26.
		assertEquals("a=1+2&b=x%26y", stream.toString());
		assertEquals(1, requests("POST /form").size());
	}

	@Test
	public void downloadsLargeResourcesInFourRanges() throws Exception {
		byte[] inMemory = TestServer.randomBytes(3000000);
		byte[] onDisk = TestServer.randomBytes(9000000);
		server.files.put("/memory", inMemory);
		server.files.put("/disk", onDisk);
		final long[] lastTotals = new long[2];
		Client listening = new Client(null, null, null, null, null, null, null, new ProgressListener() {
			public void update(URI uri, long totalBytesRead, long contentLength) {
				lastTotals[0] = totalBytesRead;
				lastTotals[1] = contentLength;
			}
		});

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		listening.download(server.uri("/memory"), stream, null);
		assertArrayEquals(inMemory, stream.toByteArray());
		// The last progress call reports the whole length as both bytes read and content length,
		// here 3000000 of 3000000.
		assertArrayEquals(new long[]{ inMemory.length, inMemory.length }, lastTotals);
		assertEquals(4, requests("GET /memory bytes=").size());

		File file = new File(folder.getRoot(), "disk");
		DownloadResult[] results = listening.download(new URI[]{ server.uri("/disk") }, new File[]{ file }, null);
		assertNull(results[0].getError());
		assertArrayEquals(onDisk, Files.readAllBytes(file.toPath()));
		assertEquals(4, requests("GET /disk bytes=").size());
	}

	@Test
	public void downloadsThroughProxyWithCredentials() throws Exception {
		server.files.put("/proxied", "via proxy".getBytes());
		// System properties are shared by the whole JVM, so a copy is kept and restored in finally
		// for the tests that follow.
		Properties saved = (Properties) System.getProperties().clone();
		// The proxy is the test server itself, which answers absolute-form request lines. The
		// .invalid host never resolves, so the download can only succeed through the proxy.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.port()));
		try {
			// The JDK's selector leaves the proxy address unresolved; the proxy password may be null
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			new Client(null, null, null, null, "user", null, null, null)
				.download(URI.create("http://soldefen.invalid/proxied"), stream, null);
			assertEquals("via proxy", stream.toString());

			stream.reset();
			new Client(null, null, null, new EnvironmentProxySelector(), "user", "secret", null, null)
				.download(URI.create("http://soldefen.invalid/proxied"), stream, null);

			assertEquals("via proxy", stream.toString());
			List<String> proxied = requests("GET http://soldefen.invalid/proxied");
			assertEquals(2, proxied.size());
			// Each log line ends with Proxy-Authorization, so only the second client, which has a
			// password, must send Basic user:secret to the proxy.
			assertTrue(proxied.get(1), proxied.get(1).endsWith(TestServer.CREDENTIALS));
		} finally {
			System.setProperties(saved);
		}
	}

	@Test
	public void returnsFailuresAsResults() throws Exception {
		int closedPort;
		// Binding port 0 and then closing the socket yields a local port with nothing listening on
		// it, so the connection is refused.
		try(java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		DownloadResult[] results = client.download(
				new URI[]{ URI.create("http://127.0.0.1:" + closedPort + "/x"), server.uri("/short"), server.uri("/missing") }
				, new OutputStream[]{ new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream() }
				, null
				);

		assertNotNull(results[0].getError());
		// With no response at all, the code is Integer.MIN_VALUE and the status text is null. All
		// three failures come back as results, not as exceptions.
		assertEquals(Integer.MIN_VALUE, results[0].getServerResponseCode());
		assertNull(results[0].getServerResponseString());
		assertNotNull(results[1].getError());
		assertEquals(404, results[2].getServerResponseCode());
	}

	@Test
	public void checksArguments() {
		assertEquals(0, client.download(new URI[0], new File[0], null).length);
		assertEquals(0, client.download(new URI[0], new OutputStream[0], null).length);
		try {
			// One URI against zero or two targets must throw IllegalArgumentException.
			client.download(new URI[]{ server.uri("/a.txt") }, new File[0], null);
			throw new AssertionError("unequal lengths were accepted");
		} catch (IllegalArgumentException expected) {
		} // end catch
		try {
			client.download(new URI[]{ server.uri("/a.txt") }, new OutputStream[2], null);
			throw new AssertionError("unequal lengths were accepted");
		} catch (IllegalArgumentException expected) {
		} // end catch
	}

}
