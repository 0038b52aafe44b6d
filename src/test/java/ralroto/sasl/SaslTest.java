/*
 * Exercises the project's SASL mechanisms through the standard Sasl and JNDI entry points: LDAP
 * binds with NTLM and GSS-SPNEGO at auth-conf against the test controller, a failed bind with a
 * wrong password, and an NTLM client and server talking in one process. The client side always
 * runs inside RunAs with the test account's password credential. The in-process test then checks
 * the negotiated QOP, wrap and unwrap in both directions, and rejection of a changed byte.
 */
package ralroto.sasl;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Security;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.junit.BeforeClass;
import org.junit.Test;

import ralroto.security.JCAProvider;
import ralroto.security.PasswordCredential;
import ralroto.security.RunAs;

/**
 * SASL NTLM and GSS-SPNEGO against the test domain controller (scripts/test-dc.sh), and the
 * project's own client and server in one process.
 */
public class SaslTest {

    @BeforeClass
    public static void register() {
        // Inserted at position 1 so lookups for these mechanism names reach this provider before
        // any provider later in the list.
        Security.insertProviderAt(new JCAProvider(), 1);
    }

    static Object runAsAlice(PrivilegedExceptionAction action, String password) throws Exception {
        return RunAs.runAs(action, new PasswordCredential("EXAMPLE\\alice", password.toCharArray()));
    }

    /**
     * Binds over JNDI with the given SASL mechanism and QOP, then returns the sAMAccountName of
     * the first entry the subtree search finds for the test account; results.next throws if there
     * is none.
     */
    static String ldapSearch(String mechanism, String qop, String password) throws Exception {
        final Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://127.0.0.1");
        env.put(Context.SECURITY_AUTHENTICATION, mechanism);
        env.put(Sasl.QOP, qop);
        // The client makes no domain controller calls; the lookups would stay on this machine.
        env.put("ralroto.dns.servers", "127.0.0.1");
        return (String)runAsAlice(new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                InitialDirContext ctx = new InitialDirContext(env);
                try {
                    SearchControls sc = new SearchControls();
                    sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
                    NamingEnumeration<SearchResult> results =
                        ctx.search("DC=example,DC=com", "(sAMAccountName=alice)", sc);
                    return results.next().getAttributes().get("sAMAccountName").get();
                } finally {
                    ctx.close();
                }
            }
        }, password);
    }

    @Test
    public void ldapBindSignedAndSealed() throws Exception {
        String[] mechanisms = { "NTLM", "GSS-SPNEGO" };
        // auth-int would take the same path: the client negotiates sealing whatever qop asks
        for (int mi = 0; mi < mechanisms.length; mi++) {
            // The first argument is the assertion message, so a failure names the mechanism.
            assertEquals(mechanisms[mi], "alice",
                ldapSearch(mechanisms[mi], "auth-conf", "Alice-Pass-2026"));
        }
        try {
            ldapSearch("NTLM", "auth-conf", "Wrong-Pass");
            fail("bind with a wrong password succeeded");
        } catch (PrivilegedActionException pae) {
            // RunAs wraps the bind failure, so the cause is checked for JNDI's
            // AuthenticationException.
            assertTrue(pae.getException() instanceof AuthenticationException);
        }
    }

    @Test
    public void clientAndServerInProcess() throws Exception {
        Properties domain = new Properties();
        FileInputStream in = new FileInputStream("example/test-domain.properties");
        try {
            domain.load(in);
        } finally {
            in.close();
        }
        Map serverProps = new HashMap();
        for (String name : domain.stringPropertyNames()) {
            // Each domain setting is passed under a ralroto. prefix, the same form as
            // ralroto.dns.servers on the client.
            serverProps.put("ralroto." + name, domain.getProperty(name));
        }
        // The server is created outside RunAs with no callback handler; only the client needs the
        // test account's credential.
        final SaslServer server = Sasl.createSaslServer("NTLM", "ldap", "dc1.example.com", serverProps, null);
        final Map clientProps = new HashMap();
        clientProps.put("ralroto.dns.servers", "127.0.0.1");
        final SaslClient client = (SaslClient)runAsAlice(new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                SaslClient client = Sasl.createSaslClient(new String[] { "NTLM" }, null, "ldap",
                    "dc1.example.com", clientProps, null);
                // The client starts from an empty challenge; a null token from the server means it
                // has nothing more to send, so the client is not called with it.
                byte[] token = client.evaluateChallenge(new byte[0]);
                while (!server.isComplete()) {
                    token = server.evaluateResponse(token);
                    if (token != null)
                        token = client.evaluateChallenge(token);
                }
                return client;
            }
        }, "Alice-Pass-2026");
        assertTrue(client.isComplete());
        assertEquals("alice", server.getAuthorizationID());
        // Both sides report auth-conf although the client properties name no QOP.
        assertEquals("auth-conf", server.getNegotiatedProperty(Sasl.QOP));
        assertEquals("auth-conf", client.getNegotiatedProperty(Sasl.QOP));

        byte[] hello = "hello over NTLM2".getBytes("UTF-8");
        // Two rounds each way, so a later message must still unwrap after the first has been
        // processed.
        for (int i = 0; i < 2; i++) {
            byte[] wrapped = client.wrap(hello, 0, hello.length);
            assertArrayEquals(hello, server.unwrap(wrapped, 0, wrapped.length));
            wrapped = server.wrap(hello, 0, hello.length);
            assertArrayEquals(hello, client.unwrap(wrapped, 0, wrapped.length));
        }
        byte[] wrapped = client.wrap(hello, 0, hello.length);
        // Flipping the low bit of the last byte must make unwrap throw.
        wrapped[wrapped.length - 1] ^= 1;
        try {
            server.unwrap(wrapped, 0, wrapped.length);
            fail("unwrap accepted a changed byte");
        } catch (SaslException se) {
        }
    }
}
