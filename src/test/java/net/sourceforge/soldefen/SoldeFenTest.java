/*
 * Runs the SoldeFen command line as a separate java process on the test's class path, in a fresh
 * working folder. Each test checks the exit code, the files left in that folder and the captured
 * output.
 */
package net.sourceforge.soldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sourceforge.soldefen.standalone.SoldeFen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the command line in a child JVM, since SoldeFen reads user.dir once and exits on bad input.
 */
public class SoldeFenTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File workDir;

	private int run(String... args) throws Exception {
		// TemporaryFolder.newFile fails on a name that already exists, so run can be called only
		// once per test. The new working folder holds only what the download writes.
		workDir = folder.newFolder();
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath()
				, "-cp", System.getProperty("java.class.path")
				, SoldeFen.class.getName()
				));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).directory(workDir)
			.redirectOutput(folder.newFile("stdout")).redirectError(folder.newFile("stderr"))
			.start().waitFor();
	}

	private String output(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void downloadsEachUriToItsOwnFileWithCredentials() throws Exception {
		TestServer server = new TestServer();
		try {
			server.files.put("/one/same.txt", "one".getBytes());
			server.files.put("/auth/same.txt", "two".getBytes());
			assertEquals(0, run("-u", "user", "-p", "secret"
					, server.uri("/one/same.txt").toString(), server.uri("/auth/same.txt").toString()));
		} finally {
			server.stop();
		}

		File first = new File(workDir, "same.txt");
		File[] all = workDir.listFiles();
		assertEquals(2, all.length);
		// Both URIs end in same.txt. The first keeps that name and the second is saved under
		// another name, which the test does not fix.
		File second = all[0].equals(first) ? all[1] : all[0];
		assertEquals("one", output(first));
		assertEquals("two", output(second));
		String stdout = output(new File(folder.getRoot(), "stdout"));
		assertTrue(stdout, stdout.trim().endsWith("All done"));
		for(String request : server.requests) {
			// Every /auth/ request carries the Basic header, so the credentials are sent up front
			// rather than after a 401 challenge.
			assertTrue(request, !request.contains("/auth/") || request.contains(TestServer.CREDENTIALS));
		} // end for
	}

	@Test
	public void rejectsMissingUris() throws Exception {
		// Without URIs the program exits with status 255 and reports on stderr that they are
		// required.
		assertEquals(255, run());
		assertTrue(output(new File(folder.getRoot(), "stderr")).contains("required"));
	}

}
