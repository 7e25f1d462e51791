/*
 * Callback receiving a URI's bytes read so far and content length.
 */
package net.sourceforge.soldefen;

import java.net.URI;

public interface ProgressListener {
	public void update(
			URI uri
			, long totalBytesRead
			, long contentLength
			);
}
