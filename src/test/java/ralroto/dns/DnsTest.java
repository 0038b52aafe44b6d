/*
 * Checks how the NTLM provider turns its bindstr into domain controller names, and how Dns answers
 * from a local records file before it queries the configured server. Providers are built from
 * key/value pairs and expose the resolved names through the authority.dns.names property. The
 * records-file test then queries Dns directly for SRV order, rereads of the file, address literals
 * and failures.
 */
package ralroto.dns;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ralroto.ntlm.NtlmSecurityProvider;
import ralroto.security.SecurityProviderException;

public class DnsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Takes the arguments as key, value, key, value; an odd count throws on the last key.
     */
    static NtlmSecurityProvider provider(String... kv) {
        Map props = new HashMap();
        for (int i = 0; i < kv.length; i += 2)
            props.put(kv[i], kv[i + 1]);
        return new NtlmSecurityProvider(props);
    }

    static String[] names(NtlmSecurityProvider p) throws SecurityProviderException {
        return (String[])p.getProperty("authority.dns.names");
    }

    @Test
    public void findsDomainControllersAtTheTestDomainsDnsServer() throws Exception {
        NtlmSecurityProvider p = provider("bindstr", "ldap://dc1.example.com", "dns.servers", "127.0.0.1");
        assertArrayEquals(new String[] { "dc1.example.com" }, names(p));
        assertEquals("example.com", p.get("domain.dns.name"));

        // A bare domain name gives the same controller as an ldap URL whose host is in that
        // domain.
        assertArrayEquals(new String[] { "dc1.example.com" },
            names(provider("bindstr", "example.com", "dns.servers", "127.0.0.1")));

        try {
            names(provider("bindstr", "ldap://host.nosuch.test", "dns.servers", "127.0.0.1"));
            fail();
        } catch (SecurityProviderException expected) {
        }

        // With resolution turned off, the host from the URL comes back unchanged, and no DNS
        // server is given.
        assertArrayEquals(new String[] { "other.example.com" },
            names(provider("bindstr", "ldap://other.example.com", "authority.dns.names.resolve", "false")));
    }

    void write(File f, String text) throws Exception {
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
    }

    @Test
    public void answersFromTheRecordsFile() throws Exception {
        File f = tmp.newFile("records");
        // A comment line and a blank line sit among the records, so the parser must skip both.
        write(f, "# test records\n" +
            "_ldap._tcp.dc._msdcs.corp.test SRV 0 100 389 dc1.corp.test\n" +
            "_ldap._tcp.dc._msdcs.corp.test SRV 0 100 389 dc2.corp.test\n\n" +
            "dc1.corp.test A 127.0.0.1\n");
        Map props = new HashMap();
        props.put("dns.records.path", f.getPath());
        props.put("dns.servers", "127.0.0.1");
        Dns dns = Dns.getInstance(props);

        NtlmSecurityProvider p = provider("bindstr", "corp.test", "dns.records.path", f.getPath(), "dns.servers", "127.0.0.1");
        String[] first = names(p);
        assertEquals("corp.test", p.get("domain.dns.name"));
        // each lookup starts the list elsewhere
        Dns.DnsRecordSrv[] next = (Dns.DnsRecordSrv[])dns.getRecordsByName("_LDAP._tcp.dc._msdcs.corp.test", "SRV");
        // The provider's lookup saw dc1 first, while the later direct lookup, written with an
        // upper-case label, starts at dc2 and still matches the records.
        assertEquals(Arrays.asList("dc1.corp.test", "dc2.corp.test"), Arrays.asList(first));
        assertEquals("dc2.corp.test", next[0].target);
        assertEquals(389, next[0].port);
        assertEquals("127.0.0.1", ((Dns.DnsRecordA)dns.getRecordByName("dc1.corp.test", "A")).address);

        // Rewriting the file changes the next answer, so the file is read again and not kept from
        // the first lookup.
        write(f, "dc1.corp.test A 127.0.0.2\n");
        assertEquals("127.0.0.2", ((Dns.DnsRecordA)dns.getRecordByName("dc1.corp.test", "A")).address);

        // An address literal is answered as its own A record.
        assertEquals("10.1.2.3", ((Dns.DnsRecordA)dns.getRecordByName("10.1.2.3", "A")).address);

        try {
            dns.getRecordsByName("nosuch.example.com", "A");
            fail();
        } catch (DnsException de) {
            assertEquals(3, de.getCode());
        }

        // An A line without an address makes the lookup fail.
        write(f, "dc1.corp.test A\n");
        try {
            dns.getRecordsByName("dc1.corp.test", "A");
            fail();
        } catch (DnsException expected) {
        }
    }
}
