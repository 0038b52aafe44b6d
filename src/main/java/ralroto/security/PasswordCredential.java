/*
 * Pairs a principal built from the account name with the caller's password array, kept as given
 * and not copied; destroy overwrites that array with zero characters and drops it, so getPassword
 * then returns null.
 */
package ralroto.security;

import java.util.Arrays;

/**
 * An account name with its password.
 */
public class PasswordCredential implements Credential {

    SecurityPrincipal principal;
    char[] password;

    public PasswordCredential( String acctname, char[] password )
                throws SecurityProviderException {
        this.principal = new SecurityPrincipal( acctname );
        this.password = password;
    }

    public SecurityPrincipal getSecurityPrincipal() {
        return principal;
    }

    public char[] getPassword() {
        return password;
    }

    /**
     * Clears the password.
     */
    public void destroy() {
        if( password != null ) {
            Arrays.fill( password, '\0' );
            password = null;
        }
    }
}
