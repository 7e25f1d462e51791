/*
 * Downloads one byte range of a URI with a Range request, buffering it in a
 * MemoryAndDiskOutputStream that DownloadRunnable later copies into the final output. It reuses
 * the parent's HttpClient and HostConfiguration, and it builds the GET or POST the same way the
 * single-connection path does. It checks that exactly the requested number of bytes arrived. The
 * outcome is stored as a DownloadResult whose destination is this buffer, read through
 * getDownloadResult once the thread has terminated.
 */
package net.sourceforge.soldefen.processor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Date;

import net.sourceforge.soldefen.Client;
import net.sourceforge.soldefen.DownloadResult;
import net.sourceforge.soldefen.PostParameter;
import net.sourceforge.soldefen.ProgressListener;
import net.sourceforge.soldefen.util.MemoryAndDiskOutputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.StatusLine;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

public class PieceDownloadRunnable implements Runnable {

    private static final Logger log =
            Logger.getLogger(PieceDownloadRunnable.class);

    /**
     * 1024 * 1024 * 2 = 2,097,152 bytes, passed to the MemoryAndDiskOutputStream constructor for
     * each piece.
     */
    public static final int IN_MEMORY_BUFFER = 1024 * 1024 * 2;

    private final HttpClient httpClient;
    /**
     * Not copied here; DownloadRunnable passes the array it already copied, shared by all pieces.
     */
    private final PostParameter[] postParameters;
    private final URI uri;
    private final HostConfiguration hostConfiguration;
    private final ProgressListener progressListener;

    private DownloadResult downloadResult;

    /**
     * Inclusive offsets, sent as-is in the Range header.
     */
    private final long startByte;
    private final long endByte;
    /** This is the content length we are seeking for
     * a single piece of data.
     */
    private final long pieceContentLength;

    private final MemoryAndDiskOutputStream outputStream;

    public PieceDownloadRunnable(HttpClient httpClient, URI uri,
            PostParameter[] postParameters,
            HostConfiguration hostConfiguration,
            ProgressListener progressListener,
            long startByte, long endByte)
    throws IOException{

        this.httpClient = httpClient;
        this.uri = uri;
        this.postParameters = postParameters;
        this.hostConfiguration = hostConfiguration;
        this.progressListener = progressListener;
        this.startByte = startByte;
        this.endByte = endByte;
        // The range is inclusive, hence the +1: bytes 0-2 give a length of 3.
        this.pieceContentLength = (int) (this.endByte - this.startByte) + 1;

        try {
            this.outputStream = new MemoryAndDiskOutputStream(
                    IN_MEMORY_BUFFER);
        } catch (IOException e) {
            // The failure is logged and rethrown, so DownloadRunnable records it before starting
            // this piece's thread.
            log.fatal("Unable to create temporary files on this system.", e);
            throw e;
        }
    }

    public void run() {
        Date startDate = new Date();

        // Spans over Integer.MAX_VALUE are rejected before any request is made, because the byte
        // counter below is an int.
        if (this.endByte - this.startByte >  Integer.MAX_VALUE) {
            this.recordFailureResult(null,
                new IndexOutOfBoundsException("Piece data size of "
                    + (this.endByte - this.startByte) + " is to large"),
                startDate);
            return;
        }

        HttpMethod method;
        if (null == this.postParameters) {
            method = new GetMethod(this.uri.toString());
            method.setFollowRedirects(true);
        } else {
            method = new PostMethod(this.uri.toString());
            NameValuePair[] data = new NameValuePair[this.postParameters.
                    length];
            for (int i = 0; i < this.postParameters.length; i++) {
                data[i] = new NameValuePair(this.postParameters[i].getName(),
                        this.postParameters[i].getValue());
            }
            ((PostMethod) method).setRequestBody(data);
        }
        method.setRequestHeader("User-Agent", DownloadRunnable.getUserAgent());
        // For example "bytes=0-2" for the first piece of the example split in DownloadRunnable.
        method.setRequestHeader("Range", "bytes=" + this.startByte + "-" + this.endByte);

        try {
            this.httpClient.executeMethod(this.hostConfiguration, method);
        } catch (HttpException e) {
            this.recordFailureResult(method, e, startDate);
            return;
        } catch (IOException e) {
            this.recordFailureResult(method, e, startDate);
            return;
        }

        InputStream responseStream;
        try {
            responseStream = method.getResponseBodyAsStream();
        } catch (IOException e) {
            this.recordFailureResult(method, e, startDate);
            return;

        }
        int totalBytesRead = 0, lastNumBytesRead = 0;
        byte[] buffer = new byte[Client.BUFFER_SIZE];
        try {
            // Ends once pieceContentLength bytes have arrived or the stream ends.
            while (totalBytesRead != this.pieceContentLength &&
            (-1 != (lastNumBytesRead = responseStream.read(buffer)))) {
                try {
                    this.outputStream.write(buffer, 0, lastNumBytesRead);
                } catch (OutOfMemoryError e) {
                    // The error is rewrapped with the byte count, logged and rethrown, so the
                    // thread ends without this method recording a result.
                    OutOfMemoryError detailedExcep =
                            new OutOfMemoryError("Tried to write " +
                                lastNumBytesRead + " bytes");
                    detailedExcep.initCause(e);
                    log.fatal(detailedExcep, detailedExcep);
                    throw detailedExcep;
                }
                totalBytesRead += lastNumBytesRead;
                // A server that ignores Range and returns the whole body overshoots here. For a
                // 3-byte piece, a first read of 4096 bytes makes the total 4096, and the piece
                // fails at once instead of buffering the rest.
                if (totalBytesRead > this.pieceContentLength) {
                    Exception e = new HttpException("Aborted download.  "
                            + "Total bytes read was "
                            + totalBytesRead + " but expected piece length of "
                            +  this.pieceContentLength);
                    this.recordFailureResult(method, e, startDate);
                    return;
                }
                if (null != this.progressListener) {
                    this.progressListener.update(this.uri, totalBytesRead,
                        this.pieceContentLength);
                }
            }
        } catch (IOException e) {
            this.recordFailureResult(method, e, startDate);
            return;
        }

        // Catches a stream that ended early, for example 2 bytes of a 3-byte piece.
        if (-1 != this.pieceContentLength && this.pieceContentLength
                != totalBytesRead) {
            Exception e = new HttpException("Total bytes read was "
                    + totalBytesRead + " but expected piece length of "
                    + this.pieceContentLength);
            this.recordFailureResult(method, e, startDate);
            return;
        }

        try {
            // Unlike the single-connection path, a close failure fails the piece, since the parent
            // reads the piece's bytes from this buffer.
            this.outputStream.close();
        } catch (IOException e) {
            this.recordFailureResult(method, e, startDate);
            return;
        }

        Header lastModified = method.getResponseHeader("Last-Modified");
        long lastModifiedEpoch = Long.MIN_VALUE;
        if (null != lastModified && null != DownloadRunnable.parseHttpDate(lastModified.
                getValue())) {
            lastModifiedEpoch = DownloadRunnable.parseHttpDate(lastModified.getValue()).
                    getTime();
        }
        // The buffer itself is the result's destination, which DownloadRunnable casts back to
        // MemoryAndDiskOutputStream.
        this.downloadResult = new DownloadResult(this.uri,
                method.getStatusCode(), method.getStatusText(),
                this.pieceContentLength, totalBytesRead, lastModifiedEpoch, null,
                startDate.getTime(), new Date().getTime(), this.outputStream);
        method.releaseConnection();
    }

        /**
         * Takes the status from the executed method when available, else Integer.MIN_VALUE and
         * null. It records Long.MIN_VALUE lengths and 0 as the end time, then closes the buffer
         * and releases the connection.
         */
        private void recordFailureResult(HttpMethod method,
            Exception e, Date startDate) {
            String statusText = null;
            int statusCode = Integer.MIN_VALUE;
            if (null != method && method.hasBeenUsed()) {
                StatusLine statusLine = null;
                /** HttpClient may throw an NPE from getStatusLine()
                 * when there is no status line available.
                 */
                try {
                    statusLine = method.getStatusLine();
                } catch (NullPointerException npe) {
                    /** Just make sure to trap properly
                     * as to not have the app die in the event there is no
                     * status line.
                     */
                    log.trace(npe, npe);
                }
                if (null != statusLine) {
                    statusText = statusLine.getReasonPhrase();
                    statusCode = statusLine.getStatusCode();
                }
            }

            this.downloadResult = new DownloadResult(this.uri,
                statusCode, statusText, Long.MIN_VALUE, Long.MIN_VALUE,
                Long.MIN_VALUE, e, startDate.getTime(), 0,
                this.outputStream);
            try {
                this.outputStream.close();
            } catch (Exception closeExcep) {
                // intentionally blank
            }
            if (null != method) {
                method.releaseConnection();
            }
        }

        /**
         * Null until run records a result.
         */
        public DownloadResult getDownloadResult() {
        return this.downloadResult;
    }
}
