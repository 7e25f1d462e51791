package net.sourceforge.soldefen.proxy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Proxy selector which examines the execution environment of the JVM
 * to determine which proxy to use when making an HTTP connection.
 *
 * <p>In particular, this class examines the following environment
 * variables:</p>
 *
 * <ul>
 * <li><code>https_proxy</code> {https://hostname[:port]}</li>
 * <li><code>http_proxy</code> {http://hostname[:port]}</li>
 * <li><code>socks_proxy</code> {socks://hostname[:port]}</li>
 * </ul>
 *
 * <p>If a port number is not specified, it is assumed to be port 3128.</p>
 *
 * <p>Also, if any of the following system properties are set, they will
 * be queried as well:</p>
 *
 * <ul>
 * <li><code>http.proxyHost</code> and <code>http.proxyPort</code></li>
 * <li><code>https.proxyHost</code> and <code>https.proxyPort</code></li>
 * <li><code>socks.proxyHost</code> and <code>socks.proxyPort</code></li>
 * </ul>
 *
 * <p>If no proxy is found, {@link Proxy#NO_PROXY} is selected.</p>
 */
public class EnvironmentProxySelector extends ProxySelector {

    /** Default proxy port */
    public static final int DEFAULT_PROXY_PORT = 3128;	
	
    /** Ignore connection failed exceptions. */
    @Override
    public void connectFailed( URI uri, SocketAddress sa, IOException ioe ) {}	
	
    /**
     * Determine which proxy servers must be used for a particular SSL/HTTP connection.
     */	
    @Override
    public List<Proxy> select( URI uri ) {

        // Record the scheme in lower case to avoid chance of
        // differences in case preventing successful matches
        // in the future several lines from now
        String scheme = null == uri ? null : uri.getScheme().toLowerCase();

        // Initialize a list to hold all available proxies
        List<Proxy> proxyList = new ArrayList<Proxy>();

        // Order of environment variable preference depends upon the type
        // of URI we're dealing with
        String[] envVariables;

        // Only the https scheme puts https_proxy first. Every other scheme, and a null URI, uses
        // the http-first order.
        if ( "https".equals( scheme ) ) {
            envVariables = new String[]{ "https_proxy", "http_proxy", "socks_proxy" };
        } else {
            envVariables = new String[]{ "http_proxy", "https_proxy", "socks_proxy" };
        }

        // Examine environment variables; they take precedence over system properties
        for ( String envVar : envVariables ) {
            // Every variable that parses adds an entry, so the list can hold up to three
            // environment proxies ahead of any system-property proxies. List order is preference
            // order.
            Proxy proxy = parseEnvVarProxy( envVar );
            if( null != proxy ) {
                proxyList.add(proxy);
            }
        }

        // Ordered map of host to port system properties
        final Map<String,String> systemPropHostToPortMap = new LinkedHashMap<String,String>();

        // LinkedHashMap keeps insertion order, so the loop below visits the pairs in this
        // preference order.
        if ( "https".equals( scheme ) ) {
            systemPropHostToPortMap.put( "https.proxyHost", "https.proxyPort" );
            systemPropHostToPortMap.put( "http.proxyHost", "http.proxyPort" );
            systemPropHostToPortMap.put( "socks.proxyHost", "socks.proxyPort" );
        } else {
            systemPropHostToPortMap.put( "http.proxyHost", "http.proxyPort" );
            systemPropHostToPortMap.put( "https.proxyHost", "https.proxyPort" );
            systemPropHostToPortMap.put( "socks.proxyHost", "socks.proxyPort" );
        }

        // Iterate over the host/port property pairs in order of preference
        for ( String hostPropName : systemPropHostToPortMap.keySet() ) {

            // Get the name of the property containing the proxy port number
            String portPropName = systemPropHostToPortMap.get( hostPropName );

            // Get the proxy host name; if null, move along
            String hostValue = System.getProperty( hostPropName );
            // A port property without its host property is ignored.
            if ( null == hostValue ) {
                continue;
            }

            // Determine port value
            int portValue;
            // An unset or non-numeric port falls back to 3128. A number outside 0 to 65535 makes
            // the InetSocketAddress constructor below throw IllegalArgumentException.
            try {
                portValue = Integer.parseInt( System.getProperty( portPropName ) );
            } catch ( NumberFormatException e ) {
                // Eat the exception
                // Use the default proxy port
                portValue = DEFAULT_PROXY_PORT;
            } catch ( NullPointerException e ) {
                // Eat the exception
                // Use the default proxy port
                portValue = DEFAULT_PROXY_PORT;
            }

            // Create the socket address
            SocketAddress address = new InetSocketAddress( hostValue, portValue );

            // Determine the type of the system property pair we're working on
            Proxy.Type proxyType;

            // "https.proxyHost" also starts with "http", so both http and https properties give an
            // HTTP-type proxy. Only "socks." keys give SOCKS.
            if ( hostPropName.toLowerCase().startsWith( Proxy.Type.HTTP.toString().toLowerCase() ) ) {
                proxyType = Proxy.Type.HTTP;
            } else if ( hostPropName.toLowerCase().startsWith( Proxy.Type.SOCKS.toString().toLowerCase() ) ) {
                proxyType = Proxy.Type.SOCKS;
            } else {
                // With the three fixed keys above, this branch is never reached.
                continue;
            }

            // Add this new proxy server
            proxyList.add( new Proxy( proxyType, address ) );
        }

        // If there were no proxies found, use the no proxy proxy
        if ( proxyList.isEmpty() ) {
            // The returned list is never empty; NO_PROXY means connect directly.
            proxyList.add( Proxy.NO_PROXY );
        }

        // All done
        return proxyList;
    }

    /**
     * Parse the values of a particular environment variable, looking for the URI
     * of a SSL/HTTP proxy server.
     *
     * @param variableName  The name of the environment variable to use.
     * @return              A Proxy specification, or null if nothing is found or
     *                      if there is an error.
     */
    private Proxy parseEnvVarProxy( String variableName ) {

        // Get the environment variable value; return null if it is not set
        String envValue = System.getenv( variableName );
        if ( null == envValue ) {
            return null;
        }

        // Parse the environment variable value as a URI
        // If it fails to parse, return null
        URI parsedURI;
        try {
            // A value without a scheme fails later rather than here. "myproxy:8080" parses with
            // scheme "myproxy" and no host, and a bare host name parses as a path. Both are
            // rejected by the host check below.
            parsedURI = new URI( envValue );
        } catch ( URISyntaxException e ) {
            return null;
        }

        // Without a scheme and host there is no usable proxy
        if ( null == parsedURI.getHost() || null == parsedURI.getScheme() ) {
            return null;
        }

        // Create a socket address
        SocketAddress address;

        if ( -1 != parsedURI.getPort() ) {
            address = new InetSocketAddress( parsedURI.getHost(), parsedURI.getPort() );
        } else {
            address = new InetSocketAddress( parsedURI.getHost(), DEFAULT_PROXY_PORT );
        }

        // Determine the type of the proxy
        Proxy.Type proxyType;

        // This is a prefix match, so "https" becomes an HTTP-type proxy and "socks5" becomes
        // SOCKS. Any other scheme yields no proxy.
        if ( parsedURI.getScheme().toLowerCase().startsWith( Proxy.Type.HTTP.toString().toLowerCase() ) ) {
            proxyType = Proxy.Type.HTTP;
        } else if ( parsedURI.getScheme().toLowerCase().startsWith( Proxy.Type.SOCKS.toString().toLowerCase() ) ) {
            proxyType = Proxy.Type.SOCKS;
        } else {
            return null;
        }

        // Create a proxy server specification with the selected type/URI
        return new Proxy( proxyType, address );
    }
}
