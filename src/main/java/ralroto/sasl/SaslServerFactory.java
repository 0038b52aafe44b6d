/*
 * Builds the project's SaslServer when SASL asks for the NTLM mechanism and returns null for any
 * other name, which SASL reads as not supported; the one advertised name is the only one it
 * accepts.
 */
package ralroto.sasl;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslException;

/**
 * Creates the SaslServer for the NTLM mechanism (registered by JCAProvider).
 */
public class SaslServerFactory implements javax.security.sasl.SaslServerFactory {

    public javax.security.sasl.SaslServer createSaslServer(String mechanism,
                String protocol,
                String serverName,
                Map props,
                CallbackHandler cbh) throws SaslException {
        if ("NTLM".equals(mechanism)) {
            return new SaslServer(mechanism, protocol, serverName, props, cbh);
        }
        return null;
    }

    public String[] getMechanismNames(Map props) {
        return new String[] { "NTLM" };
    }
}
