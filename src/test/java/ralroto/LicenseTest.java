/*
 * Runs the License command-line check in a child JVM to read its exit status for -h, and
 * in-process to see which message each bad key produces.
 */
package ralroto;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void helpPrintsTheUsageAndExitsOne() throws Exception {
        // The child JVM gets this test's class path, and stderr is merged so the usage text is
        // caught whichever stream carries it.
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
            "ralroto.License", "-h").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(1, p.waitFor());
        assertTrue(out, out.contains("usage: java -cp ralroto.jar ralroto.License [-h] [-f license.key]"));
    }

    /**
     * Returns the message of the exception main throws for these arguments; a key that passes
     * fails the test, and the trailing return only satisfies the compiler.
     */
    static String failure(String... args) {
        try {
            License.main(args);
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("the key was accepted");
        return null;
    }

    @Test
    public void refusesAMissingOrBadKey() throws Exception {
        assertEquals("Failed to retrieve ralroto/license.key resource", failure());

        File f = tmp.newFile("license.key");
        try (FileWriter w = new FileWriter(f)) {
            w.write("abc\n");
        }
        assertEquals("Invalid license.key", failure("-f", f.getPath()));

        try (FileWriter w = new FileWriter(f)) {
            w.write("1|25|25|0|x|a|b|c|d|e|AAAAAAAAAAAAAAAAAAAAAA==\n");
        }
        // A key with the expected field layout must still be refused; its message is not checked.
        failure("-f", f.getPath());

        try {
            new License(new ByteArrayInputStream(new byte[1024]));
            fail();
        } catch (Exception e) {
            assertEquals("Invalid license.key size", e.getMessage());
        }
    }
}
