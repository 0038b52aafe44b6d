/*
 * Checks that the servlet request wrapper reports user, principal, auth type and roles from the
 * NTLM provider, reading the provider at each call, so authenticating it after wrapping changes
 * the answers.
 */
package ralroto.http;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import ralroto.ntlm.NtlmSecurityProvider;
import ralroto.security.PasswordCredential;

public class HttpSecurityServletRequestTest {

    // stands in for the container's request; the wrapper answers every call asked here itself
    static final HttpServletRequest REQUEST = (HttpServletRequest)Proxy.newProxyInstance(
        HttpServletRequest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
        (proxy, method, args) -> null);

    @Test
    public void answersFromTheProvider() throws Exception {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream("example/test-domain.properties")) {
            props.load(in);
        }
        NtlmSecurityProvider provider = new NtlmSecurityProvider(props);
        HttpSecurityServletRequest req = new HttpSecurityServletRequest(REQUEST, provider);
        // Before the provider authenticates, each accessor reports no user and no role.
        assertNull(req.getRemoteUser());
        assertNull(req.getUserPrincipal());
        assertNull(req.getAuthType());
        assertFalse(req.isUserInRole("Sales"));

        provider.authenticate(new PasswordCredential("EXAMPLE\\alice", "Alice-Pass-2026".toCharArray()));
        assertEquals("alice", req.getRemoteUser());
        assertEquals("alice", req.getUserPrincipal().getName());
        assertEquals("NTLM", req.getAuthType());
        // Roles follow the account's groups as the domain reports them, so a group the test
        // account is in passes and one it is not in fails.
        assertTrue(req.isUserInRole("Sales"));
        assertFalse(req.isUserInRole("Domain Admins"));
    }
}
