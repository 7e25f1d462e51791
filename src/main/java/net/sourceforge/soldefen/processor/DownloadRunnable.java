/*
 * Downloads one URI into the caller's output stream with Commons HttpClient and reports the
 * outcome as a DownloadResult that is read after run returns. run first sends a HEAD request. When
 * the server advertises byte ranges and a large enough Content-Length, the body is split into
 * ranges fetched in parallel by PieceDownloadRunnable threads, and their buffered pieces are
 * copied into the output in order. Otherwise a single GET or POST streams the body straight
 * through. The constructor resolves the proxy once into a HostConfiguration shared by every
 * request, the piece requests included. The success paths and recordFailureResult all close the
 * output stream and set downloadResult.
 */
package net.sourceforge.soldefen.processor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sourceforge.soldefen.Client;
import net.sourceforge.soldefen.CollectiveProgressListener;
import net.sourceforge.soldefen.DownloadResult;
import net.sourceforge.soldefen.PostParameter;
import net.sourceforge.soldefen.ProgressListener;
import java.util.Arrays;
import net.sourceforge.soldefen.util.MemoryAndDiskOutputStream;
import net.sourceforge.soldefen.util.RetrievableThread;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.StatusLine;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.util.DateParseException;
import org.apache.commons.httpclient.util.DateUtil;
import org.apache.log4j.Logger;

/** This is the runnable working behind the scenes doing real work associated
 * with the client library.
 *
 */
public class DownloadRunnable implements Runnable {

    private static final Logger log = Logger.getLogger(DownloadRunnable.class);

    private final HttpClient httpClient;
    private final URI uri;
    private final OutputStream outputStream;
    private final PostParameter[] postParameters;
    private final ProxySelector proxySelector;
    private final ProgressListener progressListener;

    /**
     * Written by a success path or by recordFailureResult near the end of run, and null until
     * then.
     */
    private DownloadResult downloadResult;

    /**
     * Built in the constructor and passed to each piece runnable, so single-connection and ranged
     * requests use the same proxy settings.
     */
    private final HostConfiguration hostConfiguration;

    public DownloadRunnable(HttpClient httpClient, URI uri,
            OutputStream outputStream, PostParameter[] postParameters,
            ProxySelector proxySelector,
            ProgressListener progressListener) {
        super();

        if (null == httpClient) {
            throw new NullPointerException("httpClient cannot be null");
        }

        if (null == uri) {
            throw new NullPointerException("uri cannot be null");
        }

        if (null == outputStream) {
            throw new NullPointerException("outputStream cannot be null");
        }

        this.httpClient = httpClient;
        this.uri = uri;
        this.outputStream = outputStream;

        if (null != postParameters) {
            // The array is copied, so later changes to the caller's array do not change what is
            // posted; the PostParameter elements themselves are shared.
            this.postParameters = Arrays.copyOf(postParameters,
                postParameters.length);
        } else {
            this.postParameters = null;
        }

        this.proxySelector = proxySelector;
        this.progressListener = progressListener;

        this.hostConfiguration = new HostConfiguration();
        // Only the first proxy the selector returns for this URI is used; a null selector or a
        // null or empty list means a direct connection.
        Proxy proxy = getProxy(this.proxySelector, this.uri);

        if (!Proxy.NO_PROXY.equals(proxy)) {
            InetSocketAddress proxyAddress = (InetSocketAddress) proxy.address();
            // The proxy is configured by numeric IP address and port, or by host name when the
            // selector left the address unresolved.
            String proxyHost = proxyAddress.isUnresolved() ? proxyAddress.getHostString()
                    : proxyAddress.getAddress().getHostAddress();
            int proxyPort = proxyAddress.getPort();
            /**
             * SOCKS and HTTP proxies setup differently with the HttpClient
             * library.
             */
            if (Proxy.Type.SOCKS.equals(proxy.type())) {
                // These are system properties read by the platform's socket layer, so they apply
                // to the whole JVM rather than to this HostConfiguration.
                System.setProperty("socksProxyHost", proxyHost);
                System.setProperty("socksProxyPort", Integer.toString(proxyPort));
            } else {
                // An HTTP proxy is set on the HostConfiguration used for each request instead.
                this.hostConfiguration.setProxy(proxyHost, proxyPort);
            }
        }
    }

    public void run() {

        // Taken before the HEAD request, so the recorded duration includes the range probe.
        Date startDate = new Date();

        // useRemoteAcceptRanges returns Long.MIN_VALUE when ranges cannot be used, so any
        // non-positive value selects the single-connection path.
        long contentLength = useRemoteAcceptRanges();
        if (contentLength > 0) {
            downloadRanges(startDate, contentLength);
        } else {
            downloadNoRanges(startDate);
        }
    }

    private static Proxy getProxy(
            ProxySelector proxySelector, URI absoluteURI) {
        if (null == proxySelector) {
            return Proxy.NO_PROXY;
        }

        List<Proxy> proxies = proxySelector.select(absoluteURI);
        if (null == proxies || proxies.isEmpty()) {
            return Proxy.NO_PROXY;
        } else {
            return proxies.get(0);
        }
    }

    /**
     * Null until run has recorded a result; callers read it after the thread has terminated.
     */
    public DownloadResult getDownloadResult() {
        return this.downloadResult;
    }

    /**
     * Produces, for example,
     * "net.sourceforge.soldefen.processor/ImplementationVersion=1.0/java.version=...".
     * Each property is followed by '/', including the last. An absent manifest version or property
     * is appended as the text "null".
     */
    protected static String getUserAgent() {
        String[] systemProperties = {
            "java.version",
            "java.vendor",
            "os.name",
            "os.arch",
            "os.version",};

        StringBuilder sb = new StringBuilder(255);
        sb.append(DownloadRunnable.class.getPackage().getName());
        sb.append('/');
        sb.append("ImplementationVersion=");
        sb.append(Client.class.getPackage().
                getImplementationVersion());
        sb.append('/');
        for (String property : systemProperties) {
            sb.append(property);
            sb.append('=');
            sb.append(System.getProperty(property));
            sb.append('/');
        }

        return sb.toString();
    }

    /**
     * Returns null both for null input and for text DateUtil cannot parse, so callers treat a bad
     * date the same as a missing Last-Modified header.
     */
    protected static Date parseHttpDate(String httpDate) {
        if (null == httpDate) {
            return null;
        }

        try {
            return DateUtil.parseDate(httpDate);
        } catch (DateParseException e) {
            // unparsable dates are treated as absent
            return null;
        }
    }

    /**
     * Takes the status code and reason phrase from the method when it was executed, defaulting to
     * Integer.MIN_VALUE and null. It then records the failure and releases the connection. method
     * may be null when no request was made.
     */
    private void recordFailureResult(HttpMethod method, Throwable t,
            Date startDate) {

        String statusText = null;
        int statusCode = Integer.MIN_VALUE;
        // hasBeenUsed is false when executeMethod never ran, and then there is no response to
        // read.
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

        recordFailureResult(statusText, statusCode, t, startDate);
        if (null != method) {
            method.releaseConnection();
        }
    }

    /**
     * Failure results carry Long.MIN_VALUE for expected length, bytes read and last-modified, and
     * 0 as the end time. The output stream is closed and close errors are swallowed, so the
     * caller's stream is finished on this path too.
     */
    private void recordFailureResult(String statusText, int statusCode,
            Throwable t, Date startDate) {

        this.downloadResult = new DownloadResult(this.uri,
            statusCode, statusText, Long.MIN_VALUE, Long.MIN_VALUE,
            Long.MIN_VALUE, t, startDate.getTime(), 0, this.outputStream);
        try {
            this.outputStream.close();
        } catch (Exception closeExcep) {
        }
    }

    /** This method will do a HEAD call to determine if the server supports
     * byte ranges and get the overall length of the content.
     *
     *
     * @return The overall length of the physical content.
     * Will return Long.MIN_VALUE if the request fails,
     * if byte ranges are not supported, if the length is unknown or
     * if the logical document is smaller than 1 megabytes.
     */
    private long useRemoteAcceptRanges() {
        // Only the headers of this response are used: Accept-Ranges and Content-Length.
        HeadMethod method = new HeadMethod(this.uri.toString());
        method.setRequestHeader("User-Agent",
            getUserAgent());

        try {
            this.httpClient.executeMethod(this.hostConfiguration, method);
        } catch (HttpException e) {
            return Long.MIN_VALUE;
        } catch (IOException e) {
            return Long.MIN_VALUE;
        }

        Header acceptRangesHeader = method.
                getResponseHeader("Accept-Ranges");
        // Only the token "bytes", in any letter case, enables ranges; a missing header or any
        // other value falls back to one connection.
        if (null != acceptRangesHeader && "bytes".equalsIgnoreCase(
                acceptRangesHeader.getValue())) {
            Header contentLengthHeader =
                    method.getResponseHeader("Content-Length");

            if (null == contentLengthHeader) {
                return Long.MIN_VALUE;
            } else {
                long contentLength;
                try {
                    contentLength = Long.parseLong(contentLengthHeader.
                            getValue());
                } catch (NumberFormatException e) {
                    log.trace("Content-Length header had non-parsable value of "
                            + contentLengthHeader.getValue(), e);
                    return Long.MIN_VALUE;
                }

                if (contentLength < Client.MIN_SIZE_USE_PIECES) {
                    // smaller than a megabyte
                    return Long.MIN_VALUE;
                } else {
                    return contentLength;
                }
            }
        } else {
            return Long.MIN_VALUE;
        }
    }

    /** This will download data using a singular connection
     * (as opposed to multiple connections for byte range serving).
     *
     * @param startDate The time the download was started.
     */
    private void downloadNoRanges(Date startDate) {
        HttpMethod method;
        // A null parameter array means a GET with redirects followed; any array, even an empty
        // one, means a POST with the parameters as a form body.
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
        method.setRequestHeader("User-Agent", getUserAgent());

        try {
            this.httpClient.executeMethod(this.hostConfiguration, method);
        } catch (HttpException e) {
            this.recordFailureResult(method, e, startDate);
            return;
        } catch (IOException e) {
            this.recordFailureResult(method, e, startDate);
            return;
        }

        long remoteContentLength;
        Header contentLengthHeader = method.getResponseHeader("Content-Length");
        if (null != contentLengthHeader) {
            try {
                remoteContentLength = Long.parseLong(contentLengthHeader.
                        getValue());
            } catch (NumberFormatException e) {
                Exception excep = new Exception("Invalid Content-Length of '"
                        + contentLengthHeader.getValue() + "'", e);
                this.recordFailureResult(method, excep, startDate);
                return;
            }
        } else {
            log.trace("No Content-Length returned for " + this.uri.toString());
            // -1 marks an unknown length for the read loop, the listener and the length check
            // below.
            remoteContentLength = -1;
        }

        InputStream responseStream;
        try {
            responseStream = method.getResponseBodyAsStream();
        } catch (IOException e) {
            this.recordFailureResult(method, e, startDate);
            return;

        }
        long totalBytesRead = 0;
        int lastNumBytesRead = 0;
        byte[] buffer = new byte[Client.BUFFER_SIZE];
        try {
            // The loop stops once the advertised length has been read, even if the stream has
            // more. With a length of -1 equality never holds, so it reads to end of stream.
            // Example: with Content-Length 10000 and reads of 4096, 4096 and 1808 bytes, the third
            // read brings the total to 10000 and the loop ends.
            while (totalBytesRead != remoteContentLength &&
                (-1 != (lastNumBytesRead = responseStream.read(buffer)))) {
                this.outputStream.write(buffer, 0, lastNumBytesRead);
                totalBytesRead += lastNumBytesRead;
                if (null != this.progressListener) {
                    this.progressListener.update(this.uri, totalBytesRead,
                        remoteContentLength);
                }
            }
        } catch (IOException e) {
            this.recordFailureResult(method, e, startDate);
            return;
        }

        // Any mismatch with a known length is a failure; for example, Content-Length 10000 with a
        // stream that ends after 6000 bytes.
        if (-1 != remoteContentLength && remoteContentLength
                != totalBytesRead) {
            Exception e = new HttpException("Total bytes read was "
                    + totalBytesRead + " but expected " + remoteContentLength);
            this.recordFailureResult(method, e, startDate);
            return;
        }

        // Close errors are ignored here, so a body that was read in full is still reported as a
        // success.
        try {
            this.outputStream.close();
        } catch (IOException e) {
            // intentionally blank
        }

        Header lastModified = method.getResponseHeader("Last-Modified");
        // Long.MIN_VALUE stays when the header is missing or its date cannot be parsed.
        long lastModifiedEpoch = Long.MIN_VALUE;
        if (null != lastModified && null != parseHttpDate(lastModified.
                getValue())) {
            lastModifiedEpoch = parseHttpDate(lastModified.getValue()).
                    getTime();
        }
        this.downloadResult = new DownloadResult(this.uri,
                method.getStatusCode(), method.getStatusText(),
                remoteContentLength, totalBytesRead, lastModifiedEpoch,
                null, startDate.getTime(), new Date().getTime(), this.outputStream);
        // Released only after the status and headers have been copied into the result.
        method.releaseConnection();
    }

    /** This will download data using multiple connections making
     * byte range requests.
     *
     * @param startDate The time the download was started
     * @param contentLength The number of bytes to download
     */
    private void downloadRanges(Date startDate, long contentLength) {

        log.trace("Using " + Client.DOWNLOAD_PIECES + " range connections for " + this.uri.toString());

        /** One connection per byte range. */
        List<RetrievableThread<PieceDownloadRunnable>> piecesThreads =
                new ArrayList<RetrievableThread<PieceDownloadRunnable>>(Client.DOWNLOAD_PIECES);

        CollectiveProgressListener collectivePL =
                new CollectiveProgressListener(this.progressListener);

        // Dividing as a double and rounding up pushes leftover bytes into the earlier pieces.
        // Example: if DOWNLOAD_PIECES were 4 and contentLength 10, maxPieceSize is ceil(2.5) = 3.
        // That gives ranges 0-2, 3-5 and 6-8, and the last end of 11 is clamped to 9, giving 9-9.
        long maxPieceSize = (long) Math.ceil(contentLength / (double) Client.DOWNLOAD_PIECES);
        for (int i = 0; i < Client.DOWNLOAD_PIECES; i++) {

            long startByte = maxPieceSize * i;
            long endByte =  maxPieceSize * (i + 1) - 1;
            if (endByte >= contentLength) {
                endByte = contentLength - 1;
            }

            RetrievableThread<PieceDownloadRunnable> thread =
                    null;
            try {
                thread = new RetrievableThread<PieceDownloadRunnable>(
                    new PieceDownloadRunnable(this.httpClient, this.uri,
                    this.postParameters, this.hostConfiguration,
                    collectivePL.getMember(), startByte, endByte));
            } catch (IOException e) {
                // This IOException comes from creating the piece's buffer, so no request exists
                // and null is passed for the method.
                this.recordFailureResult(null, e, startDate);
                return;
            }
            thread.start();
            piecesThreads.add(thread);

            log.trace("Started thread number " + (i + 1)
                    + " for piece download of " + this.uri.toString());
        }

        /** Block until all threads are completed. */
        boolean allDone;
        // Polls the state of each piece thread, yielding between passes, until all report
        // TERMINATED; there is no join or timeout, so this thread spins until the last piece ends.
        do {
            allDone = true;
            for (RetrievableThread<PieceDownloadRunnable> thread :
                    piecesThreads) {
                if (!Thread.State.TERMINATED.equals(thread.getState())) {
                    allDone = false;
                }
            }
            Thread.yield();
        } while (!allDone);


        // Pieces are checked and copied in start order, which is ascending byte order, so the
        // output receives the bytes in sequence; the first failing piece stops the copying and its
        // status becomes this result's.
        for (RetrievableThread<PieceDownloadRunnable> thread :
                piecesThreads) {
            DownloadResult pieceDownloadResult = thread.getRunnable().
                    getDownloadResult();

            // A piece's exception is checked before its status code.
            if (null != pieceDownloadResult.getError()) {
                this.recordFailureResult(pieceDownloadResult.
                        getServerResponseString(), pieceDownloadResult.
                            getServerResponseCode(),
                        pieceDownloadResult.getError(), startDate);
                return;
            } else if (pieceDownloadResult.getServerResponseCode() < 200
                || pieceDownloadResult.getServerResponseCode() > 299) {
                // Any status outside 200-299 fails the whole download, for example a 416 for a
                // rejected range; the error passed here is the piece's, which is null on this
                // branch.
                this.recordFailureResult(pieceDownloadResult.
                        getServerResponseString(), pieceDownloadResult.
                            getServerResponseCode(),
                        pieceDownloadResult.getError(), startDate);
                return;
            } else {
                // The cast holds because each PieceDownloadRunnable records its own
                // MemoryAndDiskOutputStream as the destination; writeTo is called to copy that
                // closed buffer into the caller's stream.
                MemoryAndDiskOutputStream pieceOutputStream =
                        (MemoryAndDiskOutputStream)
                            pieceDownloadResult.getOutputStreamDestination();
                try {
                    pieceOutputStream.writeTo(this.outputStream);
                } catch (IOException e) {
                    this.recordFailureResult(pieceDownloadResult.
                        getServerResponseString(),
                        pieceDownloadResult.getServerResponseCode(), e,
                        startDate);
                    return;
                }
            }
        }

        try {
            this.outputStream.close();
        } catch (IOException e) {
            // intentionally blank
        }

        // Status, reason and Last-Modified come from the first piece. Expected and read length are
        // both contentLength, because a piece with a wrong byte count would have carried an error
        // and stopped the loop above.
        DownloadResult firstDownloadResult = piecesThreads.get(0).
                getRunnable().getDownloadResult();
        this.downloadResult = new DownloadResult(this.uri,
            firstDownloadResult.getServerResponseCode(),
            firstDownloadResult.getServerResponseString(), contentLength,
            contentLength, firstDownloadResult.getLastModified(), null,
            startDate.getTime(), new Date().getTime(), this.outputStream);
    }
}
