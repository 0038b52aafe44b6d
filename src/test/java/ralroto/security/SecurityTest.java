/*
 * Checks how SecurityPrincipal parses backslash and at-sign notations, including its names,
 * canonical forms, equality and hash code. It also checks how Properties turns stored strings into
 * long and boolean values, and the SecurityProviderException raised on bad input.
 */
package ralroto.security;

import static org.junit.Assert.*;

import org.junit.Test;

public class SecurityTest {

    @Test
    public void principalNotations() throws SecurityProviderException {
        // Backslash notation splits into domain and user, getName keeps the input form, and
        // canonical form 4 gives user@domain.
        SecurityPrincipal p = new SecurityPrincipal("EXAMPLE\\alice");
        assertEquals("EXAMPLE", p.getDomain());
        assertEquals("alice", p.getUsername());
        assertEquals("EXAMPLE\\alice", p.getName());
        assertEquals("alice@EXAMPLE", p.getCanonicalName(4));

        // Spaces around each part are dropped, and canonical form 2 is the bare username.
        SecurityPrincipal q = new SecurityPrincipal(" alice @ example.com ");
        assertEquals("alice@example.com", q.getName());
        assertEquals("alice", q.getCanonicalName(2));
        // "ALICE" matches "alice", so equality and hash code ignore the username's case here,
        // while a principal without a domain is unequal.
        assertEquals(new SecurityPrincipal("example.com", "ALICE"), q);
        assertEquals(new SecurityPrincipal("example.com", "ALICE").hashCode(), q.hashCode());
        assertNotEquals(new SecurityPrincipal("alice"), q);

        // A blank domain leaves only the username as the name.
        assertEquals("alice", new SecurityPrincipal("  ", "alice").getName());
        try {
            // An empty username after the backslash is rejected.
            new SecurityPrincipal("EXAMPLE\\ ");
            fail();
        } catch (SecurityProviderException expected) {
        }
        try {
            // Form 5 is rejected.
            p.getCanonicalName(5);
            fail();
        } catch (SecurityProviderException expected) {
        }
    }

    @Test
    public void typedProperties() throws SecurityProviderException {
        Properties p = new Properties();
        // "0x1F" reads as hex 31, while "4x" and the null value both fail as longs.
        p.setProperty("hex", "0x1F");
        p.setProperty("dec", "42");
        p.setProperty("bad", "4x");
        // "YES" reads as true and "off" as false.
        p.setProperty("yes", "YES");
        p.setProperty("no", "off");
        p.setProperty("null", null);
        assertEquals(31L, p.getPropertyAsLong("hex", 0));
        assertEquals(42L, p.getPropertyAsLong("dec", 0));
        // Defaults apply only to keys never set.
        assertEquals(7L, p.getPropertyAsLong("unset", 7));
        assertTrue(p.getPropertyAsBoolean("yes", false));
        assertFalse(p.getPropertyAsBoolean("no", true));
        assertTrue(p.getPropertyAsBoolean("unset", true));
        assertNull(p.getProperty("null"));
        String[] bad = { "bad", "null" };
        for (String b : bad) {
            try {
                p.getPropertyAsLong(b, 0);
                fail(b);
            } catch (SecurityProviderException expected) {
            }
        }
        // An unset key read without a default throws, and the message names the key.
        try {
            p.getProperty("unset");
            fail();
        } catch (SecurityProviderException e) {
            assertEquals("Property not set or constructed: unset", e.getMessage());
        }
    }
}
