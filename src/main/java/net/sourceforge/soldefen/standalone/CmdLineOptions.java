package net.sourceforge.soldefen.standalone;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.Option;

/**
 * Command-line options.
 * 
 */
public class CmdLineOptions {

    /**
     * Required: every remaining token is collected here, and parsing fails if none is given.
     */
    @Argument( required = true, usage = "List of URI's to download", metaVar = "list of URI's" )
    private List<String> uris;
    @Option( name = "-u", aliases = "--username", metaVar = "username", required = false, usage = "HTTP username for authentication" )
    private String httpUsername;
    @Option( name = "-p", aliases = "--password", metaVar = "password", required = false, usage = "HTTP password for authentication" )
    private String httpPassword;
    /**
     * The empty short name leaves --ntlmdomain as the only usable form.
     */
    @Option( name = "", aliases = "--ntlmdomain", metaVar = "ntlmdomain", required = false, usage = "NTLM domain for authentication" )
    private String httpNtlmDomain;

    /**
     * Obtains the HTTP authentication username.
     */
    public String getHttpUsername() {
        // Null when the option was not given; the same holds for the other getters.
        return httpUsername;
    }

    /**
     * Obtains the HTTP authentication password.
     */
    public String getHttpPassword() {
        return httpPassword;
    }

    /**
     * Obtains the HTTP authentication NTLM domain.
     */
    public String getHttpNtlmDomain() {
        return httpNtlmDomain;
    }

    /**
     * Obtain the URI's.
     * 
     * @throws URISyntaxException If an argument cannot be parsed as a URI.
     */
    public URI[] getURIs() throws URISyntaxException {
        // The first unparsable entry throws and aborts the whole conversion, so no partial array
        // is returned.
        URI[] uris = new URI[this.uris.size()];
        for( int i = 0; i < this.uris.size(); i++ ) {
            uris[i] = new URI( this.uris.get( i ) );
        }
        return uris;
    }
}
