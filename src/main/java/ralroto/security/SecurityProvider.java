package ralroto.security;

import java.net.MalformedURLException;
import java.util.Map;

import jcifs.util.Hexdump;

import ralroto.dns.Dns;
import ralroto.dns.DnsException;
import ralroto.io.ByteBuffer;
import ralroto.util.LdapUrl;
import ralroto.util.LogStream;

/**
 * The SecurityProvider class is the base class of all
 * security providers. It handles properties and flags and
 * locates authorities through DNS. The security context,
 * wrapping and account methods throw a "Not implemented"
 * exception unless a subclass overrides them.
 */

public abstract class SecurityProvider extends Properties {

    /**
     * Shared static lock object, one for all provider instances rather than one per instance.
     */
    static Object LOCK = new Object();

    /**
     * Stays null until a subclass sets it, so getIdentity returns null before the context is
     * established.
     */
    protected String identity = null;
    /**
     * Stays false until a subclass sets it when its context exchange finishes.
     */
    protected boolean isComplete = false;

    public SecurityProvider( Map props ) {
        super( props );
    }

    // Sets an arbitrary object property or, for names starting with "flags.", a flag (boolean) property.
    @Override
    public void setProperty( String name, Object obj ) throws SecurityProviderException {
        // The value must be a String; only "true", "yes" (any case) or "1" give true, and anything
        // else, including null, gives false. substring(6) strips the six-character "flags." prefix
        // before calling setFlag.
        if( name.startsWith( "flags." )) {
            String p = (String)obj;
            boolean b = Boolean.TRUE.toString().equalsIgnoreCase( p ) || "1".equals( p ) || "yes".equalsIgnoreCase( p );
            setFlag( name.substring( 6 ), b );
        } else {
            put( name, obj );
        }
    }

    // Helper method given a host or domain name lookup all the DNS LDAP servers.
    String[] getAuthorityDnsNames( String name, boolean putDomain ) throws SecurityProviderException {
        LogStream log = LogStream.getInstance();
        String site = null;
        int step = 0;
        String domain = name;
        Dns dns = null;
        Dns.DnsRecordSrv[] records;
        
        try {
            // DNS setup failures surface as a SecurityProviderException with the DnsException as
            // cause.
            dns = Dns.getInstance( this );
        } catch( DnsException de ) {
            throw new SecurityProviderException( 0, "Failed to acquire DNS context", de );
        }

        // Capability bits: 1 = SRV lookups (required), 2 = query under dc._msdcs, 4 = use the
        // "dns.site" property. The default 7 enables all three.
        long caps = getPropertyAsLong( "dns.server.capabilities", Dns.CAP_SRV | Dns.CAP_MSDCS | Dns.CAP_SITES );

        if( LogStream.level >= 4 ) {
            // The mask is logged as four hex digits, so the default logs as 0x0007.
            log.println( "getAuthorityDnsNames: " + name + " capabilities=0x" + Hexdump.toHexString( caps, 4 ));
        }

        /* Does DNS server have basic SRV support?
         */
        if(( caps & Dns.CAP_SRV ) == 0L ) {
            throw new SecurityProviderException( 0, "DNS SRV lookups are required" );
        }

        /* If site support is available,
         * use the configured site.
         */
        if(( caps & Dns.CAP_SITES ) == Dns.CAP_SITES ) {
            site = (String)getProperty( "dns.site", null );
        }

        step = 0;

        // Walks from name toward its parents, one label per failed lookup. For
        // "dc1.corp.example.com" it queries dc1.corp.example.com, then corp.example.com, then
        // example.com. It stops before "com" because a name with no dot, or a leading dot (di ==
        // 0), is not queried.
        while( domain.length() > 0 ) {
            int di = domain.indexOf( '.' );

            /* Stop at a single label name
             */
            if( di < 1 ) break;

            try {
                /* Step through levels until we find something
                 */
                String str = "_ldap._tcp.";

                /* Active Directory DC records are
                 * under dc._msdcs.
                 */
                if(( caps & Dns.CAP_MSDCS ) == Dns.CAP_MSDCS ) {
                    /* if a site name exists search
                     * within that site
                     */
                    if(( caps & Dns.CAP_SITES ) == Dns.CAP_SITES &&
                                site != null && site.length() > 0 ) {
                        // DNS labels cannot hold spaces, so spaces in the site name become
                        // underscores.
                        str += site.replace( ' ', '_' ) + "._sites.";
                    }

                    str += "dc._msdcs.";
                }

                str += domain;

                if( LogStream.level >= 4 ) {
                    log.println( "getAuthorityDnsNames: step=" + step );
                }

                // Only a DnsException with code 3 moves on to the parent domain; any other code
                // ends the search with an error.
                records = (Dns.DnsRecordSrv[])dns.getRecordsByName( str, "SRV" );

                /* On the second step (1) the domain is the parent of name,
                 * so check whether name itself is one of the servers found.
                 */
                if( step == 1 ) {
                    for( int ri = 0; ri < records.length; ri++ ) {
                        if( name.equalsIgnoreCase( records[ri].target )) {
                            if( putDomain ) {
                                // Records the domain level where the SRV records were found, for
                                // later reads of "domain.dns.name".
                                put( "domain.dns.name", domain );
                            }
                            return new String[] { name };
                        }
                    }
                }

                String[] ret = new String[ records.length ];

                for( int ri = 0; ri < records.length; ri++ ) {
                    ret[ri] = records[ri].target;
                }

                if( LogStream.level >= 4 ) {
                    log.println( "getAuthorityDnsNames:" );
                    for( int ri = 0; ri < ret.length; ri++ ) {
                        log.println( "  " + ret[ri] );
                    }
                }

                // Same rule as above: the domain is stored only when the caller asks for it.
                if( putDomain ) {
                    put( "domain.dns.name", domain );
                }

                return ret;
            } catch( DnsException de ) {
                /* Something wrong, give up
                 */
                if( de.getCode() != 3 ) {
                    throw new SecurityProviderException( 0, "Failed to locate authority for name: " + name, de );
                }
                /* Didn't find it in this domain, try the parent
                 */
                domain = domain.substring( di + 1 );
                step++;
            }
        }

        /* No SRV records found at any level
         */
        throw new SecurityProviderException( 0, "Failed to locate authority for name: " + name );
    }

    /**
     * Retrieve a property of an arbitrary object type or a property
     * determined by a subclass of this SecurityProvider.
     */

    @Override
    public Object getProperty( String name, Object def ) throws SecurityProviderException {
        // Lookup order: flags come from getFlag, then stored values, then the derived names below.
        // A stored value therefore overrides a derived one.
        if( name.startsWith( "flags." )) {
            return getFlag( name.substring( 6 ));
        } else if( containsKey( name )) {
            return get( name );
        } else if( name.equals( "bindstr.host" )) {
            /* String is expected to be in URL form here so just use LdapUrl
             * to extract the host
             */
            String str = (String)getProperty( "bindstr" );
            if( str.indexOf( "://" ) < 0 ) {
                str = "ldap://" + str;
            }
            try {
                str = new LdapUrl( str ).getHost();
            } catch( MalformedURLException mue ) {
                throw new SecurityProviderException( 0, "Failed to retrieve " + name, mue );
            }
            // A null or empty host is not returned; the call falls through to def.
            if( str != null && str.length() > 0 ) {
                return str;
            }
        } else if( name.equals( "authority.dns.names" )) {
            String str = (String)getProperty( "bindstr.host" );
            String[] ret;
            // When "authority.dns.names.resolve" is false, the bindstr host becomes the only
            // authority and no DNS lookup runs.
            if( getPropertyAsBoolean( "authority.dns.names.resolve", true )) {
                ret = getAuthorityDnsNames( str, true );
            } else {
                ret = new String[] { str };
            }
            // The result is cached with put, so later calls return it from containsKey without
            // repeating the DNS walk.
            put( name, ret );
            return ret;
        }
        return def;
    }

    /**
     * Subclasses may implement this method to retrieve flags
     * for the implementation. Flags are booleans.
     * This implementation always returns false.
     */

    public boolean getFlag( String name ) throws SecurityProviderException {
        return false;
    }


    /**
     * Subclasses may implement this method to set flags for
     * the implementation. Flags are booleans.
     * This implementation does nothing.
     */

    public void setFlag( String name, boolean value ) throws SecurityProviderException {
    }

    /**
     * Returns a Domain object for the named domain.
     * Subclasses must implement this method; this
     * implementation throws an exception.
     */

    public Domain getDomain( String dname, String[] attrs ) throws SecurityProviderException {
        throw new SecurityProviderException( 0, "Not implemented" );
    }

    /**
     * Returns an Account object for the named account.
     * Subclasses must implement this method; this
     * implementation throws an exception.
     */

    public Account getAccount( String acctname, String[] attrs ) throws SecurityProviderException {
        throw new SecurityProviderException( 0, "Not implemented" );
    }

    /**
     * This method should return a String representing
     * the identity established by the security context.
     */

    public String getIdentity() throws SecurityProviderException {
        return this.identity;
    }

    /**
     * This method should return a state object that
     * can be cached for restoring later with importState.
     * Not all security providers may support this.
     * This implementation returns null.
     */

    public Object exportState() throws SecurityProviderException {
        return null;
    }


    /**
     * Restores a state previously returned by exportState.
     * Not all security providers may support this.
     * This implementation does nothing.
     */

    public void importState( Object state ) throws SecurityProviderException {
    }


    /**
     * Processes the next token of the security context as
     * the initiator.
     *
     * @param token The token bytes.
     * @param off   The offset within token where the incoming bytes begin.
     * @param len   The length of the incoming bytes.
     * @return A new token of bytes that must be sent to the peer.
     * @throws SecurityProviderException
     */

    public byte[] initSecContext( byte[] token, int off, int len ) throws SecurityProviderException {
        throw new SecurityProviderException( 0, "Not implemented" );
    }

    /**
     * Processes the next token of the security context as
     * the acceptor.
     *
     * @param token The token bytes from the client.
     * @param off   The offset within token where the incoming bytes begin.
     * @param len   The length of the incoming bytes.
     * @return A new token of bytes that must be sent to the client.
     * @throws SecurityProviderException
     */

    public byte[] acceptSecContext( byte[] token, int off, int len ) throws SecurityProviderException {
        throw new SecurityProviderException( 0, "Not implemented" );
    }

    /**
     * Returns true if the security context has been established.
     */

    public boolean isComplete() {
        return this.isComplete;
    }

    /**
     * This method should release any resources held by the
     * security provider implementation.
     */

    public void dispose() throws SecurityProviderException {
    }

    /**
     * The base provider has no message protection; subclasses that support it override wrap and
     * unwrap.
     */
    public void wrap( ByteBuffer outgoing ) throws SecurityProviderException {
        throw new SecurityProviderException( 0, "Not implemented" );
    }

    public void unwrap( ByteBuffer incoming ) throws SecurityProviderException {
        throw new SecurityProviderException( 0, "Not implemented" );
    }

    /**
     * This method can be used as an alternative way to
     * authenticate credentials other than through the security context process.
     * This implementation throws an exception but can be overridden by subclasses.
     */

    public void authenticate( Object credential ) throws SecurityProviderException {
        throw new SecurityProviderException( 0, "Not implemented" );
    }
}
