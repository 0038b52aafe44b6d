/*
 * A java.security Provider that maps the client mechanisms GSS-SPNEGO and NTLM and the server
 * mechanism NTLM to this package's factory classes, so the SASL lookup finds them once the
 * provider is installed.
 */
package ralroto.security;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

public class JCAProvider extends Provider {

    public JCAProvider() {
        // Registers the provider under the name "Ralroto" with version 0.5.
        super( "Ralroto", 0.5, "Ralroto JCA Provider for SaslClientFactory and SaslServerFactory supporting NTLMSSP" );
        // The registrations run in a privileged block so they can be made under a security
        // manager.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                put("SaslClientFactory.GSS-SPNEGO", "ralroto.sasl.SaslClientFactory");
                put("SaslClientFactory.NTLM", "ralroto.sasl.SaslClientFactory");
                put("SaslServerFactory.NTLM", "ralroto.sasl.SaslServerFactory");
                return null;
            } 
        });          
    }
}
