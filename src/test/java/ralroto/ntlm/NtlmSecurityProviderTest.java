/*
 * Runs the NTLM security provider against the test domain controller: password logins, a
 * hand-built NTLM2 session response, a full initiator/acceptor token exchange, domain lookup,
 * state export and import, and RunAs with a platform login module. Each provider is built from the
 * test domain's property file, with some keys overridden per test.
 */
package ralroto.ntlm;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.Subject;

import com.sun.security.auth.UnixPrincipal;

import org.junit.Test;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.util.MD4;

import ralroto.security.Account;
import ralroto.security.Domain;
import ralroto.security.PasswordCredential;
import ralroto.security.RunAs;
import ralroto.security.SecurityProviderException;

/**
 * Against the test domain controller (scripts/test-dc.sh, example/test-domain.properties).
 */
public class NtlmSecurityProviderTest {

    /**
     * Later pairs override keys loaded from the file; the Properties are copied into a plain
     * HashMap that the provider receives.
     */
    static Map props(String... kv) throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream("example/test-domain.properties")) {
            p.load(in);
        }
        Map m = new HashMap(p);
        for (int i = 0; i < kv.length; i += 2)
            m.put(kv[i], kv[i + 1]);
        return m;
    }

    static PasswordCredential alice(String password) throws Exception {
        return new PasswordCredential("EXAMPLE\\alice", password.toCharArray());
    }

    @Test
    public void authenticatePassword() throws Exception {
        NtlmSecurityProvider p = new NtlmSecurityProvider(props());
        p.authenticate(alice("Alice-Pass-2026"));
        assertEquals("alice", p.getIdentity());
        Account acct = p.getAccount(null, null);
        assertTrue(acct.isMemberOf("Sales"));
        assertFalse(acct.isMemberOf("Domain Admins"));

        NtlmSecurityProvider bad = new NtlmSecurityProvider(props());
        try {
            // A wrong password is refused with code 2, and the provider is not left complete.
            bad.authenticate(alice("wrong"));
            fail();
        } catch (SecurityProviderException spe) {
            assertEquals(2, spe.getCode());
        }
        assertFalse(bad.isComplete());
    }

    @Test
    public void ntlm2SessionResponseAndSupersededChannel() throws Exception {
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        // The 16 random bytes split into an 8-byte server challenge and an 8-byte client
        // challenge; kept whole, they are the data the session key is checked against.
        byte[] server = Arrays.copyOf(nonce, 8), client = Arrays.copyOfRange(nonce, 8, 16);
        byte[] ntowf = NtlmPasswordAuthentication.nTOWFv1("Alice-Pass-2026");
        // The LM field is the client challenge followed by 16 zero bytes, from copyOf padding it
        // to 24; the NT field is jcifs's NTLM2 response from the password hash and both
        // challenges.
        NtlmResponse resp = new NtlmResponse("EXAMPLE", "alice", server, nonce, null,
            Arrays.copyOf(client, 24), NtlmPasswordAuthentication.getNTLM2Response(ntowf, server, client),
            0x00080000);
        // A second configuration (another Netlogon instance for HOST1) supersedes the first
        // one's secure channel, which must then be re-established.
        new NtlmSecurityProvider(props()).authenticate(alice("Alice-Pass-2026"));
        new NtlmSecurityProvider(props("bindstr", "ldap://127.0.0.1",
            "authority.dns.names.resolve", "false")).authenticate(alice("Alice-Pass-2026"));
        // The call passes only if the controller accepts the hand-built response, after which the
        // assertion below reads the session key from resp.
        new NtlmSecurityProvider(props()).authenticate(resp);
        Mac hmac = Mac.getInstance("HmacMD5");
        // Expected key: HMAC-MD5 over the whole 16-byte nonce, keyed with MD4 of the NT password
        // hash.
        hmac.init(new SecretKeySpec(new MD4().digest(ntowf), "HmacMD5"));
        assertArrayEquals(hmac.doFinal(nonce), resp.sessionKey);
    }

    /**
     * Exchanges tokens, starting from an empty one, until the acceptor is complete, with both
     * calls inside RunAs holding the test account's password credential; returns the identity the
     * acceptor derived in its configured canonical form.
     */
    static String acceptFromInitiator(final NtlmSecurityProvider acceptor) throws Exception {
        final NtlmSecurityProvider initiator = new NtlmSecurityProvider(props());
        RunAs.runAs(new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                byte[] token = new byte[0];
                while (!acceptor.isComplete()) {
                    token = initiator.initSecContext(token, 0, token.length);
                    token = acceptor.acceptSecContext(token, 0, token.length);
                }
                return null;
            }
        }, alice("Alice-Pass-2026"));
        // The user session key from the controller must unlock the initiator's exchanged key.
        assertNotNull(acceptor.sessionKey);
        assertArrayEquals(initiator.sessionKey, acceptor.sessionKey);
        return acceptor.getIdentity();
    }

    @Test
    public void acceptSecContextCanonicalForms() throws Exception {
        // Form 3 yields the NetBIOS domain and account joined by a backslash; form 4 yields the
        // account at the DNS domain.
        assertEquals("EXAMPLE\\alice", acceptFromInitiator(
            new NtlmSecurityProvider(props("account.canonicalForm", "3"))));
        assertEquals("alice@example.com", acceptFromInitiator(
            new NtlmSecurityProvider(props("account.canonicalForm", "4"))));
    }

    @Test
    public void domain() throws Exception {
        NtlmSecurityProvider p = new NtlmSecurityProvider(props());
        Domain d = p.getDomain(null, null);
        // After getDomain, both domain names are readable as provider properties.
        assertEquals("EXAMPLE", p.getProperty("domain.netbios.name"));
        assertEquals("example.com", p.getProperty("domain.dns.name"));
        assertTrue(d.get("objectSid").toString().startsWith("S-1-5-21-"));
        try {
            // An unknown domain name gives code 4.
            p.getDomain("NOSUCH", null);
            fail();
        } catch (SecurityProviderException spe) {
            assertEquals(4, spe.getCode());
        }
    }

    @Test
    public void exportImportState() throws Exception {
        NtlmSecurityProvider p = new NtlmSecurityProvider(props());
        p.authenticate(alice("Alice-Pass-2026"));
        NtlmSecurityProvider q = new NtlmSecurityProvider(props());
        // The exported state alone makes a fresh provider complete, with the same identity, an
        // equal account and the same group answers.
        q.importState(p.exportState());
        assertTrue(q.isComplete());
        assertEquals("alice", q.getIdentity());
        assertEquals(p.getAccount(null, null), q.getAccount(null, null));
        assertTrue(q.getAccount(null, null).isMemberOf("Sales"));
        assertFalse(q.getAccount(null, null).isMemberOf("Domain Admins"));
    }

    @Test
    public void runAsLoginModule() throws Exception {
        // Logs in through the named JAAS module, with an empty options map and no credential; the
        // action returns the Subject only if that module added a UnixPrincipal, so a non-null
        // result shows the module ran inside RunAs.
        Object ret = RunAs.runAs(new PrivilegedExceptionAction() {
            public Object run() {
                Subject s = Subject.getSubject(AccessController.getContext());
                return s.getPrincipals(UnixPrincipal.class).isEmpty() ? null : s;
            }
        }, null, "com.sun.security.auth.module.UnixLoginModule", new HashMap(), null);
        assertNotNull(ret);
    }
}
