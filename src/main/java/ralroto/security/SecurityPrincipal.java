/*
 * An account name parsed into an optional domain part and a user part, used as a
 * java.security.Principal. The constructor accepts name@domain, DOMAIN\name, or a plain name with
 * a separate domain. It trims both parts and records which form was given, and getName renders
 * that form again through getCanonicalName. Equality and hashing ignore the case of both parts.
 */
package ralroto.security;

import java.security.Principal;
import java.util.Locale;

public class SecurityPrincipal implements Principal {

    /* canonical forms: 2 name only, 3 DOMAIN\name, 4 name@domain */
    protected int canonicalForm = 2;
    protected String domain, name;

    public SecurityPrincipal( String acctname )
                throws SecurityProviderException {
        this( null, acctname );
    }

    public SecurityPrincipal( String dname, String uname )
                throws SecurityProviderException {
        int ci;
        // The '@' check comes first, so "A\b@c" splits into user "A\b" and domain "c"; a separator
        // in uname overrides the dname argument.
        ci = uname.indexOf( '@' );
        if( ci >= 0 ) {
            canonicalForm = 4;
            dname = uname.substring( ci + 1 );
            uname = uname.substring( 0, ci );
        } else {
            ci = uname.indexOf( '\\' );
            if( ci >= 0 ) {
                canonicalForm = 3;
                dname = uname.substring( 0, ci );
                uname = uname.substring( ci + 1 );
            }
        }
        // A blank domain becomes null and forces form 2, so "bob@ " yields user "bob" with no
        // domain.
        if( dname != null ) {
            dname = dname.trim();
            if( dname.length() == 0 ) dname = null;
        }
        if( dname == null ) canonicalForm = 2;
        if( uname != null ) {
            uname = uname.trim();
            if( uname.length() == 0 ) uname = null;
        }
        // A null or blank user part is rejected, so "CORP\ " throws.
        if( uname == null ) {
            throw new SecurityProviderException( 0, "Invalid account name" );
        }
        domain = dname;
        name = uname;
    }

    public String getDomain() {
        return domain;
    }

    public String getUsername() {
        return name;
    }

    public String getName() {
        try {
            return getCanonicalName( canonicalForm );
        } catch( SecurityProviderException spe ) {
            // can't happen
        }
        return null;
    }

    /**
     * Any form can be requested, whichever form the name was given in.
     */
    public String getCanonicalName( int form )
                throws SecurityProviderException {
        switch( form ) {
            case 2: // name only
                return name;
            case 3: // DOMAIN\name
                return domain + '\\' + name;
            case 4: // name@domain
                return name + '@' + domain;
        }
        throw new SecurityProviderException( 0, "Unsupported canonical form" );
    }

    public int hashCode() {
        // Both parts are lowercased with Locale.ROOT so the hash agrees with the case-insensitive
        // equals; the domain hash is multiplied in only when a domain is present.
        int hc = name.toLowerCase( Locale.ROOT ).hashCode();
        if( domain != null ) {
            hc *= domain.toLowerCase( Locale.ROOT ).hashCode();
        }
        return hc;
    }

    public boolean equals( Object obj ) {
        if( obj instanceof SecurityPrincipal ) {
            SecurityPrincipal p = (SecurityPrincipal)obj;
            if( name.equalsIgnoreCase( p.name )) {
                // Names match ignoring case, and the domains must both be null or be equal
                // ignoring case; a null domain never equals a domain that is set.
                if( domain == null && p.domain == null ) {
                    return true;
                } else if( domain != null && p.domain != null ) {
                    return domain.equalsIgnoreCase( p.domain );
                }
            }
        }
        return false;
    }

    public String toString() {
        return getName();
    }
}
