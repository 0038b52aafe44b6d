/*
 * Wraps a servlet request so that its authentication queries are answered by a SecurityProvider.
 * The identity string feeds getRemoteUser and getUserPrincipal, and the account from getAccount
 * feeds getAuthType and isUserInRole. Provider errors are logged where caught and read as not
 * authenticated.
 */
package ralroto.http;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import ralroto.ntlm.NtlmSecurityProvider;
import ralroto.security.Account;
import ralroto.security.SecurityPrincipal;
import ralroto.security.SecurityProvider;
import ralroto.security.SecurityProviderException;
import ralroto.util.LogStream;

public class HttpSecurityServletRequest extends HttpServletRequestWrapper {

    SecurityProvider provider;
    LogStream log;

    public HttpSecurityServletRequest( HttpServletRequest req, SecurityProvider provider ) {
        super( req );
        this.provider = provider;
        log = LogStream.getInstance();
    }

    public SecurityProvider getSecurityProvider() {
        return provider;
    }

    /**
     * Reports NTLM only for an NTLM provider that yields an account; any other provider gets null.
     */
    public String getAuthType() {
        if (provider instanceof NtlmSecurityProvider) {
            try {
                if (provider.getAccount(null, null) == null) {
		    return null;
		}
		return "NTLM";
            } catch(SecurityProviderException spe) {
                // not authenticated
            }
        }
        return null;
    }

    public String getRemoteUser() {
        try {
            return provider.getIdentity();
        } catch(SecurityProviderException spe) {
            spe.printStackTrace( log );
            return null;
        }
    }

    public Principal getUserPrincipal() {
        try {
            String ident = provider.getIdentity();
            if( ident == null ) return null;
            return new SecurityPrincipal( ident );
        } catch(SecurityProviderException spe) {
            spe.printStackTrace( log );
            return null;
        }
    }

    /**
     * Membership is decided by the account, and no account means no role.
     */
    public boolean isUserInRole( String role ) {
        try {
            Account account = provider.getAccount( null, null );
            if( account == null ) return false;
            return account.isMemberOf( role );
        } catch(SecurityProviderException spe) {
            spe.printStackTrace( log );
            return false;
        }
    }
}
