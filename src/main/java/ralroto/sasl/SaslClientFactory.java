/*
 * Maps requested SASL mechanism names to a SaslClient. The requested array is scanned in the
 * caller's order, so the caller's first supported name is chosen. Returning null when nothing
 * matches lets the SASL framework try other factories.
 */
package ralroto.sasl;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslException;

/**
 * Creates the SaslClient for the NTLM and GSS-SPNEGO mechanisms (registered by JCAProvider).
 */
public class SaslClientFactory implements javax.security.sasl.SaslClientFactory {

    static final String[] MECHANISMS = { "NTLM", "GSS-SPNEGO" };

    public javax.security.sasl.SaslClient createSaslClient(String[] mechanisms,
                String authorizationId,
                String protocol,
                String serverName,
                Map props,
                CallbackHandler cbh) throws SaslException {
        // The outer loop runs over the caller's list, so the caller's order of preference wins
        // over the order in MECHANISMS.
        for (int mi = 0; mi < mechanisms.length; mi++) {
            for (int si = 0; si < MECHANISMS.length; si++) {
                if (MECHANISMS[si].equals(mechanisms[mi])) {
                    return new SaslClient(mechanisms[mi], authorizationId, protocol, serverName, props, cbh);
                }
            }
        }
        return null;
    }

    public String[] getMechanismNames(Map props) {
        return MECHANISMS;
    }
}
