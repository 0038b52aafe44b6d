/*
 * Adapts a SecurityProvider to the server side of the Java SASL API. Construction selects, filters
 * and instantiates the provider by the same steps as SaslClient. Each client response goes to
 * acceptSecContext, and the token it returns is sent back to the client. After isComplete reports
 * true, getAuthorizationID reports the provider's identity, wrap and unwrap transform message
 * bytes through a ByteBuffer, and getNegotiatedProperty derives the QOP from provider flags.
 */
package ralroto.sasl;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;

import jcifs.util.Hexdump;

import ralroto.io.ByteBuffer;
import ralroto.security.SecurityProvider;
import ralroto.security.SecurityProviderException;
import ralroto.util.LogStream;

public class SaslServer implements javax.security.sasl.SaslServer {

    protected String mechanismName;
    /**
     * Every method delegates to this provider, which is set only when the constructor succeeds.
     */
    protected SecurityProvider provider;
    LogStream log;

    @SuppressWarnings("unchecked")
    public SaslServer(String mechanismName,
                String protocol,
                String serverName,
                Map props,
                CallbackHandler cbh) throws SaslException {

        this.mechanismName = mechanismName;

        // Provider selection and key filtering follow the same rules as SaslClient: "ralroto." keys
        // are stripped of their prefix, "jcifs." keys are kept as they are, and others are
        // ignored.
        String classname = (String)props.get("provider.classname");

        if (classname == null) {
            classname = "ralroto.ntlm.NtlmSecurityProvider";
        }

        Map properties = new HashMap();
        Iterator iter = props.keySet().iterator();
        while (iter.hasNext()) {
            String name = (String)iter.next();
            if (name.startsWith("ralroto.")) {
                // The 8 characters of "ralroto." are removed, so "ralroto.domain" arrives as
                // "domain".
                properties.put(name.substring(8), props.get(name));
            } else if (name.startsWith("jcifs.")) {
                properties.put(name, props.get(name));
            }
        }

        try {
            // The named class needs a public single-Map constructor; any failure becomes a
            // SaslException that names the class.
            Class klass = Class.forName(classname);
            Constructor providerConstructor = klass.getConstructor(new Class[] { Map.class });
            provider = (SecurityProvider) providerConstructor.newInstance(new Object[] { properties });
        } catch (Exception ex) {
            // Fetched here because the normal assignment of log comes after the try block.
            log = LogStream.getInstance();
            if (LogStream.level >= 1 ) ex.printStackTrace(log);
            throw new SaslException("Failed to instantiate SecurityProvider: " + classname, ex);
        }

        log = LogStream.getInstance();
    }

    public String getMechanismName() {
        return mechanismName;
    }

    public byte[] evaluateResponse(byte[] response)
                    throws SaslException {
        try {
            // The provider consumes the whole response; its return value is the next token for the
            // client.
            return provider.acceptSecContext(response, 0, response.length);
        } catch (SecurityProviderException spe) {
            throw new SaslException(spe.getMessage(), spe);
        }
    }

    public boolean isComplete() {
        return provider.isComplete();
    }

    public String getAuthorizationID() {
        try {
            // Returns the provider's identity, or null when the provider throws.
            return provider.getIdentity();
        } catch (SecurityProviderException spe) {}
        return null;
    }

    public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException {
        try {
            // The slice is copied into a new buffer and rewound to index 0 before the provider
            // processes it.
            ByteBuffer bb = new ByteBuffer();
            bb.encodeBytes(incoming, offset, len);
            bb.setIndex(0);
            provider.unwrap(bb);
            byte[] ret = bb.toByteArray();
            if (LogStream.level >= 4) {
                log.println("Ralroto SASL unwrap: " + ret.length);
                // At level 5 at most the first 256 bytes are dumped.
                if (LogStream.level >= 5) Hexdump.hexdump(log, ret, 0, ret.length < 256 ? ret.length : 256);
            }
            return ret;
        } catch (Exception e) {
            // Any exception, including a runtime one, is logged at level 1 or above and rethrown
            // as SaslException.
            if (LogStream.level >= 1) e.printStackTrace(log);
            throw new SaslException("Ralroto SASL unwrap failure", e);
        }
    }

    public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {
        try {
            ByteBuffer bb = new ByteBuffer();
            bb.encodeBytes(outgoing, offset, len);
            bb.setIndex(0);
            provider.wrap(bb);
            byte[] ret = bb.toByteArray();
            if (LogStream.level >= 4) {
                log.println("Ralroto SASL   wrap: " + ret.length);
                if (LogStream.level >= 5) Hexdump.hexdump(log, ret, 0, ret.length < 256 ? ret.length : 256);
            }
            return ret;
        } catch (Exception e) {
            if (LogStream.level >= 1) e.printStackTrace(log);
            throw new SaslException("Ralroto SASL wrap failure", e);
        }
    }

    public Object getNegotiatedProperty(String propName) {
        Object ret = null;
        // Asking before the exchange has finished throws IllegalStateException.
        if (!isComplete()) throw new IllegalStateException("SASL authentication is not complete");
        if (propName.equals(Sasl.QOP)) {
            try {
                // Unlike the client, a QOP is reported only when the provider has an identity;
                // with a null identity ret stays null.
                if (provider.getIdentity() != null) {
                    if (provider.getFlag("confidentiality")) {
                        ret = "auth-conf";
                    } else if (provider.getFlag("integrity")) {
                        ret = "auth-int";
                    } else {
                        ret = "auth";
                    }
                }
            } catch (SecurityProviderException spe) {}
        } else if (provider.containsKey(propName)) {
            ret = provider.get(propName);
        }
        return ret;
    }

    public void dispose() throws SaslException {
    }
}
