/*
 * Sets up one HttpClient that all downloads from this object share, with optional NTLM server and
 * proxy credentials, preemptive authentication, 15-second timeouts and a per-host connection cap,
 * and then runs batches of downloads on it. The File-based download opens a FileOutputStream for
 * each target and hands those streams to the stream-based download. It then rebuilds each result
 * with its File and stamps the file's modification time. The stream-based download starts one
 * ProcessingThread per URI, each wrapping a DownloadRunnable. It polls them round-robin until each
 * has terminated and stores each result at that thread's index. The single-URI overloads wrap
 * their arguments in one-element arrays.
 */
package net.sourceforge.soldefen;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.ProxySelector;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import net.sourceforge.soldefen.processor.DownloadRunnable;
import net.sourceforge.soldefen.processor.ProcessingThread;
import java.util.Arrays;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.log4j.Logger;

public class Client {

	private final static Logger log = Logger.getLogger(Client.class);
	private final String username;
	private final String password;
	/**
	 * Stored as the empty string when null is passed in; the same holds for proxyNtlmDomain.
	 */
	private final String ntlmDomain;
	/**
	 * Falls back to ProxySelector.getDefault() when no selector is given, and is handed to every
	 * DownloadRunnable.
	 */
	private final ProxySelector proxySelector;
	private final String proxyUsername;
	private final String proxyPassword;
	private final String proxyNtlmDomain;
	private final ProgressListener progressListener;


	// Shared by all downloads started from this client
	private final HttpClient httpClient;




	public Client(
			String username
			, String password
			, String ntlmDomain
			, ProxySelector proxySelector
			, String proxyUsername
			, String proxyPassword
			, String proxyNtlmDomain
			, ProgressListener progressListener
			) {

		this.username = username;
		this.password = password;
		this.ntlmDomain = null==ntlmDomain?"":ntlmDomain;
		if(null!=proxySelector) {
			this.proxySelector = proxySelector;
		} else {
			this.proxySelector = ProxySelector.getDefault();
		} // end if
		this.proxyUsername = proxyUsername;
		this.proxyPassword = proxyPassword;
		this.proxyNtlmDomain = null==proxyNtlmDomain?"":proxyNtlmDomain;
		this.progressListener = progressListener;

		// The multithreaded manager is needed because one thread per download uses this single
		// HttpClient at the same time.
		httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());

		// Caps connections to any single host at 40; downloads beyond that for the same host wait
		// in the manager for a free connection.
		httpClient.getHttpConnectionManager()
			.getParams().setDefaultMaxConnectionsPerHost(MAX_SIMULTANEOUS_CONNECTIONS_PER_HOST);

		// Server credentials are registered only when a username is given, under AuthScope.ANY, so
		// they are offered for every host, port and realm.
		if(null!=this.username) {

			String machineName;
			try {
				// The local host name is passed as the NTLM workstation; it is null if the lookup
				// fails.
				machineName = Inet4Address.getLocalHost().getHostName();
			} catch (UnknownHostException e1) {
				machineName = null;
			}

			httpClient.getState()
				.setCredentials(
						AuthScope.ANY
						, new NTCredentials(
								this.username
								, this.password
								, machineName
								, this.ntlmDomain
								)
						);

		} // end if


		// If proxy authentication is being used and the socks proxy
		// system properties (java.net.socks.username and java.net.socks.password)
		// have not been set then they will be set automatically.
		if(null!=this.proxyUsername) {

			String machineName;
			try {
				machineName = Inet4Address.getLocalHost().getHostName();
			} catch (UnknownHostException e1) {
				machineName = null;
			}

			httpClient.getState()
				.setProxyCredentials(
						AuthScope.ANY
						, new NTCredentials(
								this.proxyUsername
								, this.proxyPassword
								, machineName
								, this.proxyNtlmDomain
								)
						);

			// System properties are JVM-wide, so this affects every client in the process. They
			// are only filled when the username is unset or empty, and the password is always
			// written alongside it, empty when it is null.
			if(null==System.getProperty("java.net.socks.username")
					|| "".equals(System.getProperty("java.net.socks.username"))
					) {

				System.setProperty("java.net.socks.username", this.proxyUsername);
				System.setProperty("java.net.socks.password", null==this.proxyPassword?"":this.proxyPassword);

			} // end if

		} // end if

		// Credentials are sent with the first request instead of waiting for a challenge.
		httpClient.getParams().setAuthenticationPreemptive(true);

		// The same 15000 ms applies to both the connect timeout and the socket read timeout.
		httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(Client.TIMEOUT_MS);
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(Client.TIMEOUT_MS);

	} // end constructor

	@Override
	protected void finalize() throws Throwable {
		try {

			// An idle time of 0 closes every pooled connection that is currently idle, and clear()
			// drops the stored credentials; this runs only if the JVM finalizes the client.
			httpClient.getHttpConnectionManager().closeIdleConnections(0);

			httpClient.getState().clear();

		} finally {

			super.finalize();

		} // end finally
	}

	/**
	 * Requires non-null uris and files of equal length; an empty uris array returns an empty
	 * result before the lengths are compared. postData may be null, and the same array goes to
	 * every download.
	 */
	public DownloadResult[] download(
			URI [] uris
			, File [] files
			, PostParameter [] postData
			) {
		if(null == uris) {
			throw new NullPointerException("uris was null");
		} // end if

		if(null == files) {
			throw new NullPointerException("files was null");
		} // end if

		if(uris.length == 0) {
			return new DownloadResult[0];
		} // end if

		if(uris.length != files.length) {
			throw new IllegalArgumentException("uris.length of " + uris.length + " is not equal to files.length of " + files.length);
		} // end if

		{
			// Copies the arrays so the caller can't swap entries while downloads run; the URI and
			// File objects themselves stay shared.
			uris = Arrays.copyOf(uris, uris.length);

			files = Arrays.copyOf(files, files.length);

			if(null != postData) {
				postData = Arrays.copyOf(postData, postData.length);
			} // end if
		}



		////////////////////////////////////////////////////////////////
		// Open an OutputStream to the destination file.

		OutputStream [] ostreams = new OutputStream[files.length];

		for(int i=0; i<ostreams.length; i++) {
			if(
					null!=files[i]
					&& null!=files[i].getParentFile()
					&& !files[i].getParentFile().exists()
			) {
				// The mkdirs result is not checked, so a failure shows up as the
				// FileNotFoundException below.
				files[i].getParentFile().mkdirs();
			} // end if

			try {
				ostreams[i] = new FileOutputStream(files[i]);
			} catch (FileNotFoundException e) {
				log.trace(e, e);
				// A file that can't be opened leaves a null stream at its index and is logged only
				// at trace level.
				ostreams[i] = null;

			} // end catch

		} // end for i

		// Results come back in input order, so tempResults[i] belongs to files[i].
		DownloadResult [] tempResults = this.download(
				uris
				, ostreams
				, postData
				);

		// Copy the results into a new array so fileDestination fields can be set
		DownloadResult [] finalResults = new DownloadResult[tempResults.length];
		for(int i=0; i<tempResults.length; i++) {
			// The protected File constructor sets fileDestination to files[i] and leaves
			// outputStreamDestination null.
			finalResults[i] = new DownloadResult(
					tempResults[i].getURI()
					, tempResults[i].getServerResponseCode()
					, tempResults[i].getServerResponseString()
					, tempResults[i].getRemoteContentLength()
					, tempResults[i].getTotalBytesRead()
					, tempResults[i].getLastModified()
					, tempResults[i].getError()
					, tempResults[i].getStartTimeEpochMillis()
					, tempResults[i].getEndTimeEpochMillis()
					, files[i]
					);

			// The modification time is stamped only for a non-negative timestamp with no recorded
			// error; a lastModified of -1 leaves the file's time as written.
			if(
					finalResults[i].getLastModified() >= 0l
					&& null==finalResults[i].getError()
				) {
				files[i].setLastModified(finalResults[i].getLastModified());
			} // end if

		} // end for i


		return finalResults;
	} // end download





	/**
	 * Blocks until every download thread has terminated; preconditions match the File overload,
	 * and result i corresponds to uris[i].
	 */
	public DownloadResult[] download(
			URI [] uris
			, OutputStream [] ostreams
			, PostParameter [] postData
			) {
		if(null == uris) {
			throw new NullPointerException("uris was null");
		} // end if

		if(null == ostreams) {
			throw new NullPointerException("ostreams was null");
		} // end if

		if(uris.length == 0) {
			return new DownloadResult[0];
		} // end if

		if(uris.length != ostreams.length) {
			throw new IllegalArgumentException("uris.length of " + uris.length + " is not equal to ostreams.length of " + ostreams.length);
		} // end if


		uris = Arrays.copyOf(uris, uris.length);

		ostreams = Arrays.copyOf(ostreams, ostreams.length);

		if(null != postData) {
			postData = Arrays.copyOf(postData, postData.length);
		} // end if

		DownloadResult [] downloadResults = new DownloadResult[uris.length];


		// Capacity equals uris.length, and the loop below polls one thread before offering it
		// back, so offer never exceeds capacity.
		Queue<ProcessingThread> downloadQueue = new LinkedBlockingQueue<ProcessingThread>(uris.length);

		for(int i=0; i<uris.length; i++) {

			// The index tags each thread so its result lands at its original position whichever
			// order the threads finish in.
			ProcessingThread thread = new ProcessingThread(
					new DownloadRunnable(
							httpClient
							, uris[i]
							, ostreams[i]
							, postData
							, proxySelector
							, progressListener
							)
					, i
					);
			thread.start();
			downloadQueue.offer(thread);

		} // end for i

		// Busy round-robin with yields and no sleep. For example, with queue [0,1,2] where thread
		// 1 finishes first: 0 is still running and goes to the back as [1,2,0]; then 1 is
		// collected into downloadResults[1], leaving [2,0].
		while(!downloadQueue.isEmpty()) {
			ProcessingThread headThread = downloadQueue.poll();

			// Give the download threads a chance to run
			Thread.yield();

			if(!Thread.State.TERMINATED.equals(headThread.getState())) {
				downloadQueue.offer(headThread);
			} else {
				downloadResults[headThread.getIndex()] = headThread.getDownloadRunnable().getDownloadResult();
				log.trace(uris[headThread.getIndex()] + " has completed");
			} // end if

			// Give the download threads a chance to run
			Thread.yield();

		} // end while



		return downloadResults;
	} // end download



	/**
	 * Single-file form; returns a one-element array.
	 */
	public DownloadResult[] download(
			URI uri
			, File file
			, PostParameter [] postData
			) {
		return download(
				new URI[]{uri}
				, new File[]{file}
				, postData
				);
	}
	/**
	 * Single-stream form; returns a one-element array.
	 */
	public DownloadResult[] download(
			URI uri
			, OutputStream ostream
			, PostParameter [] postData
			) {
		return download(
				new URI[]{uri}
				, new OutputStream[]{ostream}
				, postData
				);
	}




	/**
	 * Used for both the connect and socket timeouts in the constructor.
	 */
	public static final int TIMEOUT_MS = 15000;
	public static final int DOWNLOAD_PIECES = 4;
	/**
	 * 4 * 1024 * 256 = 1,048,576 bytes.
	 */
	public static final int MIN_SIZE_USE_PIECES = DOWNLOAD_PIECES * 1024 * 256;
	public static final int MAX_SIMULTANEOUS_CONNECTIONS_PER_HOST = 40;
	/**
	 * 64 * 1024 = 65,536 bytes.
	 */
	public static final int BUFFER_SIZE = 64*1024;

}
