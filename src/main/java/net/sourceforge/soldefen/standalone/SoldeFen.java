/*
 * Downloads each URI given on the command line into its own file in the working directory and
 * prints an 80-column summary before and after. main parses the arguments into CmdLineOptions with
 * args4j and turns them into URIs. It then picks a target file for each URI through
 * generateUniqueFilename, passing the files chosen so far, and hands both arrays to a Client built
 * from the credentials and an EnvironmentProxySelector. One row per DownloadResult is printed at
 * the end.
 */
package net.sourceforge.soldefen.standalone;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import net.sourceforge.soldefen.Client;
import net.sourceforge.soldefen.DownloadResult;
import net.sourceforge.soldefen.proxy.EnvironmentProxySelector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;

/**
 * Command-line HTTP client driver.
 * 
 */
public class SoldeFen {

    /**
     * Pads or truncates the first column to 39 characters and the second to 40, so a row plus the
     * separating space fills 80 characters.
     */
    private static String TWO_COL_80_FORMAT = "%-39.39s %-40.40s%n";
    private static final File CWD = new File( System.getProperty( "user.dir" ) );

    /**
     * Entry point.
     * 
     * @param args
     *            Command-line arguments.
     */
    public static void main( String[] args ) {

        // Shows HttpClient's debug logging but silences the wire category, which would otherwise
        // log raw request and response traffic.
        Logger.getLogger("org.apache.commons.httpclient").setLevel(Level.DEBUG);
        Logger.getLogger("httpclient.wire").setLevel(Level.OFF);

        // Parse command-line options
        CmdLineOptions cmdLineOptions = new CmdLineOptions();
        CmdLineParser parser = new CmdLineParser( cmdLineOptions );
        try {
            parser.parseArgument( args );
        } catch ( CmdLineException e ) {
            System.err.println( e.getMessage() );
            System.exit( 255 );
        }

        // Obtain the URI's to download
        URI[] uris;
        try {
            uris = cmdLineOptions.getURIs();
        } catch ( URISyntaxException e ) {
            System.err.println( e.getMessage() );
            System.exit( 255 );
            // The compiler cannot tell that System.exit never returns, so this return is needed
            // for uris to count as definitely assigned below.
            return;
        }

        // Provide summary of operation
        System.out.println( "Current working directory:  " + CWD.getAbsolutePath() );
        System.out.println();
        System.out.printf( TWO_COL_80_FORMAT, "URI", "DESTINATION FILE" );
        System.out.println( "======================================= ========================================" );
        System.out.println();

        // Generate files to use for storage
        File[] targetFiles = new File[uris.length];
        for ( int i = 0; i < uris.length; i++ ) {
            URI currURI = uris[i];
            // Slots after i are still null here; equals(null) is false, so they never match a
            // candidate.
            targetFiles[i] = generateUniqueFilename( currURI, targetFiles );
            System.out.printf( TWO_COL_80_FORMAT, currURI, targetFiles[i].getAbsolutePath() );
        }
        System.out.println();

        // Create HTTP client
        System.out.println( "Commencing download of " + uris.length + " URIs..." );
        Client client = new Client( cmdLineOptions.getHttpUsername(), cmdLineOptions.getHttpPassword(), cmdLineOptions.getHttpNtlmDomain(), new EnvironmentProxySelector(), null, null, null, null );

        // Download the files
        DownloadResult[] downloadResults = client.download( uris, targetFiles, null );
        System.out.println( "Finished downloading" );
        System.out.println();

        // Cycle through the download results summarizing each one
        for( DownloadResult result : downloadResults ) {
            // Both the response text and the appended timing share the 40-character second column,
            // so a long response can truncate the seconds.
            System.out.printf( TWO_COL_80_FORMAT, result.getURI(), (null != result.getServerResponseString() ? result.getServerResponseString() : "NO RESPONSE") + "\t" + result.getDownloadTimeSeconds() + " seconds" );
        }
        System.out.println();

        // All done
        System.out.println( "All done" );
    }

    /**
     * Generate a filename.
     *
     * @param uri  The URI from which the automatically generated filename should be based.
     * @param alreadyUsed  Files already chosen, which must not be chosen again.
     * @return A non-existant filename.
     */
    private static File generateUniqueFilename( URI uri, File[] alreadyUsed ) {
 
        File candidateFile = null;
        String uriPath = uri.getPath();

        // Each pass rebuilds the name from the URI, so random suffixes never pile up; the loop
        // ends once the candidate does not exist on disk.
        while ( null == candidateFile || candidateFile.exists() ) {

            if ( null == uriPath || uriPath.lastIndexOf( '/' ) == -1 ) {
                candidateFile = new File( CWD, uri.getHost() );
            } else {
                // The substring keeps the leading slash, so "/a/b.txt" yields "/b.txt", which
                // File(CWD, child) treats as relative to CWD. A path ending in "/" yields "/",
                // which falls back to the host name.
                String candidateName = uriPath.substring( uriPath.lastIndexOf( '/' ) ).trim();
                if ( "".equals( candidateName ) || "/".equals( candidateName ) ) {
                    candidateFile = new File( CWD, uri.getHost() );
                } else {
                    candidateFile = new File( CWD, candidateName );
                }
            }

            if ( candidateFile.exists() ) {
                // Appends a hexadecimal rendering of a random double to make a clash with an
                // existing file unlikely.
                candidateFile = new File( CWD, candidateFile.getName() + Double.toHexString( Math.random() ) );
            }

            for ( File file : alreadyUsed ) {
                if ( candidateFile.equals( file ) ) {
                    candidateFile = new File( CWD, candidateFile.getName() + Double.toHexString( Math.random() ) );
                    break;
                }
            }
        }

        return candidateFile;
    }
}
