/*
 * Immutable record of one download: URI, HTTP status, byte counts, last-modified time, any error,
 * start and end times, and its destination. Each constructor sets only one destination field and
 * nulls the other. The public one records an OutputStream; the protected one, used by Client for
 * file downloads, records a File.
 */
package net.sourceforge.soldefen;

import java.io.File;
import java.io.OutputStream;
import java.net.URI;

public class DownloadResult {

	private final URI uri;
	private final String serverResponseString;
	private final int serverResponseCode;

	private final long remoteContentLength;
	private final long totalBytesRead;

	private final long startTimeEpochMillis;
	private final long endTimeEpochMillis;

	private final Throwable error;
	/**
	 * Client applies this to the target file only when it is at least 0 and no error is recorded.
	 */
	private final long lastModified;
	private final OutputStream outputStreamDestination;
	private final File fileDestination;

	/**
	 * Used for stream downloads; fileDestination is always null.
	 */
	public DownloadResult(
			URI uri
			, int serverResponseCode
			, String serverResponseString
			, long remoteContentLength
			, long totalBytesRead
			, long lastModified
			, Throwable error
			, long startTimeEpochMillis
			, long endTimeEpochMillis
			, OutputStream outputStreamDestination
			) {
		this.uri = uri;
		this.serverResponseCode = serverResponseCode;
		this.serverResponseString = serverResponseString;
		this.remoteContentLength = remoteContentLength;
		this.totalBytesRead = totalBytesRead;
		this.lastModified = lastModified;
		this.error = error;
		this.outputStreamDestination = outputStreamDestination;
		this.fileDestination = null;

		this.startTimeEpochMillis = startTimeEpochMillis;
		this.endTimeEpochMillis = endTimeEpochMillis;

	} // end constructor

	/**
	 * Used by Client's File overload; outputStreamDestination is always null.
	 */
	protected DownloadResult(
			URI uri
			, int serverResponseCode
			, String serverResponseString
			, long remoteContentLength
			, long totalBytesRead
			, long lastModified
			, Throwable error
			, long startTimeEpochMillis
			, long endTimeEpochMillis
			, File fileDestination
			) {
		this.uri = uri;
		this.serverResponseCode = serverResponseCode;
		this.serverResponseString = serverResponseString;
		this.remoteContentLength = remoteContentLength;
		this.totalBytesRead = totalBytesRead;
		this.lastModified = lastModified;
		this.error = error;
		this.outputStreamDestination = null;
		this.fileDestination = fileDestination;

		this.startTimeEpochMillis = startTimeEpochMillis;
		this.endTimeEpochMillis = endTimeEpochMillis;

	} // end constructor



	public String getServerResponseString() {
		return serverResponseString;
	} // end getServerResponseString

	public int getServerResponseCode() {
		return serverResponseCode;
	} // end getServerResponseCode

	public Throwable getError() {
		return error;
	}

	public long getLastModified() {
		return lastModified;
	}

	public OutputStream getOutputStreamDestination() {
		return outputStreamDestination;
	}

	public File getFileDestination() {
		return fileDestination;
	}

	public URI getURI() {
		return uri;
	}

	public long getRemoteContentLength() {
		return remoteContentLength;
	}

	public long getTotalBytesRead() {
		return totalBytesRead;
	}

	public long getStartTimeEpochMillis() {
		return startTimeEpochMillis;
	}

	public long getEndTimeEpochMillis() {
		return endTimeEpochMillis;
	}

	/**
	 * Integer division truncates to whole seconds, and a negative span is clamped to 0; for
	 * example, start 1000 and end 3999 give 2.
	 */
	public long getDownloadTimeSeconds() {
		long diff = (this.endTimeEpochMillis - this.startTimeEpochMillis) / 1000l;
		if(diff < 0l) {
			diff = 0l;
		} // end if
		return diff;
	} // end getDownloadTimeSeconds

} // end class
