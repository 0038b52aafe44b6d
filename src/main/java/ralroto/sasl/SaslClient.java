/*
 * Adapts a pluggable SecurityProvider to the client side of the Java SASL API. The constructor
 * reads a provider class name from the "provider.classname" entry of props, filters the other
 * properties, and builds the provider reflectively through a public constructor that takes one
 * Map. Each challenge given to evaluateChallenge goes to the provider's initSecContext, and the
 * returned token goes back to the server. Once isComplete reports true, wrap and unwrap pass
 * message bytes through a ByteBuffer that the provider processes, and getNegotiatedProperty reads
 * the provider's flags and entries. Every method relies on the provider field, which is set only
 * when construction succeeds.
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

public class SaslClient implements javax.security.sasl.SaslClient {

    protected String mechanismName;
    protected SecurityProvider provider;
    /**
     * Assigned in both the failure and the success path of the constructor, so the catch block can
     * print to it before throwing.
     */
    LogStream log;

    @SuppressWarnings("unchecked")
    public SaslClient(String mechanismName,
                String authorizationId,
                String protocol,
                String serverName,
                Map props,
                CallbackHandler cbh) throws SaslException {

        this.mechanismName = mechanismName;

        // The class name must be stored as a String; a missing entry falls back to the NTLM
        // provider class.
        String classname = (String)props.get("provider.classname");

        if (classname == null) {
            classname = "ralroto.ntlm.NtlmSecurityProvider";
        }

        // Keys starting with "ralroto." lose that whole prefix, so "ralroto.domain" reaches
        // the provider as "domain"; "jcifs." keys pass through unchanged and all other keys are
        // dropped.
        Map properties = new HashMap();
        Iterator iter = props.keySet().iterator();
        while (iter.hasNext()) {
            String name = (String)iter.next();
            if (name.startsWith("ralroto.")) {
                // 8 is the length of "ralroto.", so the prefix and its dot are cut off.
                properties.put(name.substring(8), props.get(name));
            } else if (name.startsWith("jcifs.")) {
                properties.put(name, props.get(name));
            }
        }

        try {
            // The provider class needs a public constructor that takes exactly one Map. Any
            // reflective failure, whether a missing class, a missing constructor, an exception in
            // the constructor or a class that is not a SecurityProvider, ends as a SaslException
            // that names the class.
            Class klass = Class.forName(classname);
            Constructor providerConstructor = klass.getConstructor(new Class[] { Map.class });
            provider = (SecurityProvider) providerConstructor.newInstance(new Object[] { properties });
        } catch (Exception ex) {
            // log is still null here because its normal assignment comes after the try block, so
            // it is fetched before the stack trace is printed.
            log = LogStream.getInstance();
            if (LogStream.level >= 1 ) ex.printStackTrace(log);
            throw new SaslException("Failed to instantiate SecurityProvider: " + classname, ex);
        }

        log = LogStream.getInstance();
    }

    public String getMechanismName() {
        return mechanismName;
    }

    /**
     * Returning true tells a SASL caller to call evaluateChallenge with an empty challenge before
     * any server data arrives, so the provider produces the first token itself.
     */
    public boolean hasInitialResponse() {
        return true;
    }

    public byte[] evaluateChallenge(byte[] challenge)
                    throws SaslException {
        try {
            // The whole challenge array is handed over, and a provider failure keeps its message
            // when it is rewrapped.
            return provider.initSecContext(challenge, 0, challenge.length);
        } catch (SecurityProviderException spe) {
            throw new SaslException(spe.getMessage(), spe);
        }
    }

    public boolean isComplete() {
        return provider.isComplete();
    }

    public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException {
        try {
            // The slice is copied into a fresh buffer and the index rewound to 0 so the provider
            // reads from the start; the result is the buffer's contents after the provider has
            // processed it.
            ByteBuffer bb = new ByteBuffer();
            bb.encodeBytes(incoming, offset, len);
            bb.setIndex(0);
            provider.unwrap(bb);
            byte[] ret = bb.toByteArray();
            if (LogStream.level >= 4) {
                log.println("Ralroto SASL unwrap: " + ret.length);
                // Level 5 adds a hex dump capped at 256 bytes, so a 1000-byte result dumps only
                // bytes 0 to 255.
                if (LogStream.level >= 5) Hexdump.hexdump(log, ret, 0, ret.length < 256 ? ret.length : 256);
            }
            return ret;
        } catch (Exception e) {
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
        // Asking before the exchange has finished throws IllegalStateException, as the SASL API
        // specifies.
        if (!isComplete()) throw new IllegalStateException("SASL authentication is not complete");
        if (propName.equals(Sasl.QOP)) {
            try {
                // QOP is chosen from provider flags in priority order: confidentiality gives
                // auth-conf, else integrity gives auth-int, else auth. If getFlag throws, ret
                // stays null.
                if (provider.getFlag("confidentiality")) {
                    ret = "auth-conf";
                } else if (provider.getFlag("integrity")) {
                    ret = "auth-int";
                } else {
                    ret = "auth";
                }
            } catch (SecurityProviderException spe) {}
        } else if (provider.containsKey(propName)) {
            ret = provider.get(propName);
        } else if (propName.equals(Sasl.MAX_BUFFER) ) {
            // Without a provider entry, MAX_BUFFER is reported as the string "16777216", which is
            // 2^24 bytes.
            ret = "16777216";
        }
        if (LogStream.level >= 4) log.println("Ralroto SASL: " + propName + " = " + ret);
        return ret;
    }

    public void dispose() throws SaslException {
        try {
            provider.dispose();
        } catch (SecurityProviderException spe) {
            throw new SaslException(spe.getMessage(), spe);
        }
    }
}
