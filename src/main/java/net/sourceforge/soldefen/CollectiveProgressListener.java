/*
 * Merges progress from several member listeners into one outgoing listener, per URI. Each listener
 * from getMember forwards its updates with itself as the key. The synchronized update stores that
 * member's latest bytes-read and content-length pair under the URI, sums the pairs of all members
 * for that URI and passes the totals on. The public three-argument update always throws and is not
 * meant to be called directly.
 */
package net.sourceforge.soldefen;

import java.net.URI;
import java.util.Hashtable;

public class CollectiveProgressListener
implements ProgressListener
{
	/**
	 * May be null; every update is then ignored.
	 */
	private final ProgressListener outPipeProgressListener;

	public CollectiveProgressListener(
			ProgressListener outPipeProgressListener
			) {
		this.outPipeProgressListener = outPipeProgressListener;
	} // end constructor

	/**
	 * Entries are never removed, so a URI's totals include every member that has ever reported for
	 * it.
	 */
	public final Hashtable<
			URI
			, Hashtable<ProgressListener, Long[]>
			> uriToProgressListenerToLongTotals = new Hashtable<
				URI
				, Hashtable<ProgressListener, Long[]>
				>();

	@Override
	public void update(
			URI uri
			, long totalBytesRead
			, long contentLength
			) {

		throw new UnsupportedOperationException("This method should not be used.");

	} // end update

	public ProgressListener getMember() {
		// Each call returns a new anonymous listener, which is a separate key; two members for the
		// same URI have their figures summed.
		final CollectiveProgressListener me = this;

		return new ProgressListener() {

			@Override
			public void update(
					URI uri
					, long totalBytesRead
					, long contentLength
					) {

				me.update(
						uri
						, this
						, totalBytesRead
						, contentLength
						);

			} // end update
		}; // end new

	} // end getMember

	/**
	 * Content lengths are summed as well. For example, members A and B on one URI reporting (100,
	 * 500) and (300, 500) yield (400, 1000); a later (200, 500) from A replaces its pair, giving
	 * (500, 1000).
	 */
	protected synchronized void update(
			URI uri
			, ProgressListener inPipeProgressListener
			, long totalBytesRead
			, long contentLength
			) {
		// Returns before recording anything, so no totals are kept without an outgoing listener.
		if(null==this.outPipeProgressListener) {
			return;
		} // end if

		// Update the ProgressListener's long totals
		Hashtable<ProgressListener, Long[]> progressListenerToLongTotals;

		progressListenerToLongTotals = uriToProgressListenerToLongTotals.get(uri);
		if(null==progressListenerToLongTotals) {
			progressListenerToLongTotals = new Hashtable<ProgressListener, Long[]>();
			uriToProgressListenerToLongTotals.put(
					uri
					, progressListenerToLongTotals
					);
		} // end if

		progressListenerToLongTotals.put(
				inPipeProgressListener
				, new Long[]{totalBytesRead, contentLength}
				);


		long collectiveBytesRead = 0;
		long collectiveContentLength = 0;

		for(Long [] counts : progressListenerToLongTotals.values()) {
			collectiveBytesRead += counts[0];
			collectiveContentLength += counts[1];
		} // end for Long[]



		// Call the outgoing ProgressListener with collective totals

		this.outPipeProgressListener.update(
				uri
				, collectiveBytesRead
				, collectiveContentLength
				);
	}

}
