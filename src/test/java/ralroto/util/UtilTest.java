/*
 * Exercises the util classes: Csv row parsing, line reading and printing under each flag, and
 * LdapUrl parsing with default ports and rejected forms. It also covers CacheMap replacement,
 * removal and timed expiry, with the overridden dispose callback recording each value the cache
 * lets go of.
 */
package ralroto.util;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class UtilTest {

    @Test
    public void csvRows() throws IOException {
        // With no flags, spaces stay inside elements, a quoted element may hold commas, and a
        // doubled quote inside quotes stands for one quote.
        assertArrayEquals(new String[] { "a", " b ", "c,d", "e\"f" },
            Csv.parseRow("a, b ,\"c,d\",\"e\"\"f\"", ',', 0));
        // FLAG_TRIM_SPACE strips outer spaces, so the lone space becomes an empty element.
        assertArrayEquals(new String[] { "a b", "", "c" }, Csv.parseRow("  a b  , ,c", ',', Csv.FLAG_TRIM_SPACE));
        // Adding FLAG_COLLAPSE_ELEM makes runs of separators, and the leading one, yield no empty
        // elements: four values come from this line.
        assertArrayEquals(new String[] { "0", "100", "389", "dc1" },
            Csv.parseRow(" 0  100 389   dc1", ' ', Csv.FLAG_TRIM_SPACE | Csv.FLAG_COLLAPSE_ELEM));
        // FLAG_IGNORE_QUOTES treats a quote as a plain character.
        assertArrayEquals(new String[] { "a\"b" }, Csv.parseRow("a\"b", ',', Csv.FLAG_IGNORE_QUOTES));

        // Each readRow call consumes one line, and it returns null once the reader is exhausted.
        StringReader in = new StringReader("x,y\nz\n");
        assertArrayEquals(new String[] { "x", "y" }, Csv.readRow(in, ',', 0));
        assertArrayEquals(new String[] { "z" }, Csv.readRow(in, ',', 0));
        assertNull(Csv.readRow(in, ',', 0));

        // Rows of 64 elements and more keep all their elements and end at their own line.
        String wide = String.join(",", Collections.nCopies(64, "e"));
        in = new StringReader(wide + "\n" + wide + ",f\nz\n");
        assertEquals(64, Csv.readRow(in, ',', 0).length);
        String[] row = Csv.readRow(in, ',', 0);
        assertEquals(65, row.length);
        // The 65th element is the trailing "f", and the next call still starts at "z".
        assertEquals("f", row[64]);
        assertArrayEquals(new String[] { "z" }, Csv.readRow(in, ',', 0));

        // These are an unclosed quote, a quote inside an unquoted element, and text after a
        // closing quote.
        String[] bad = { "\"abc", "a\"b", "\"a\"b" };
        for (String s : bad) {
            try {
                Csv.parseRow(s, ',', 0);
                fail(s);
            } catch (IOException expected) {
            }
        }

        StringWriter w = new StringWriter();
        // Quoting mirrors parseRow, and the expected output stops at the null element, so "f" is
        // not written.
        Csv.printRow(w, new char[64], 64, new String[] { "a", "b,c", "d\"e", null, "f" }, 5, ',');
        assertEquals("a,\"b,c\",\"d\"\"e\"\n", w.toString());
    }

    @Test
    public void ldapUrls() throws MalformedURLException {
        // Scope "sub" maps to 2, and attributes split on commas.
        LdapUrl u = new LdapUrl("ldap://dc1.example.com:3268/DC=example,DC=com?cn,mail?sub?(cn=alice)");
        assertEquals("dc1.example.com", u.getHost());
        assertEquals(3268, u.getPort());
        assertEquals("DC=example,DC=com", u.getBase());
        assertArrayEquals(new String[] { "cn", "mail" }, u.getAttributes());
        assertEquals(2, u.getScope());
        assertEquals("(cn=alice)", u.getFilter());

        // Without a port, ldap defaults to 389 and ldaps to 636, and an empty path gives a null
        // base and scope 0.
        assertEquals(389, new LdapUrl("ldap://dc1").getPort());
        LdapUrl s = new LdapUrl("ldaps://dc1/");
        assertEquals(636, s.getPort());
        assertEquals("ldaps", s.getScheme());
        assertNull(s.getBase());
        assertEquals(0, s.getScope());

        // These are a missing scheme, a single slash, a non-numeric port, an unknown scope word
        // and an empty scheme.
        String[] bad = { "dc1.example.com", "ldap:/dc1", "ldap://dc1:x", "ldap://dc1/?a?deep", ":/x" };
        for (String b : bad) {
            try {
                new LdapUrl(b);
                fail(b);
            } catch (MalformedURLException expected) {
            }
        }
    }

    @Test
    public void cacheMapExpiresAndDisposes() throws Exception {
        final List<String> disposed = new ArrayList<String>();
        CacheMap<String,String> cache = new CacheMap<String,String>("test", 1, 0) {
            protected void dispose(String val) {
                disposed.add(val);
            }
        };
        cache.put("a", "1");
        // put returns the replaced value and disposes it, and remove disposes too, giving [1, 3].
        assertEquals("1", cache.put("a", "2"));
        assertEquals("2", cache.get("a"));
        cache.put("b", "3");
        assertEquals("3", cache.remove("b"));
        assertEquals("[1, 3]", disposed.toString());

        // After 1.1 seconds "a" has expired, so get returns null, the cache is empty, and "2" is
        // disposed.
        Thread.sleep(1100);
        assertNull(cache.get("a"));
        assertEquals(0, cache.size());
        assertEquals("[1, 3, 2]", disposed.toString());
    }
}
