package ralroto.http;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ralroto.security.PasswordCredential;
import ralroto.security.RunAs;

// Against stubs/NtlmWebServer.java, which checks alice's NTLM tokens with the test domain's ntlm_auth.
public class HttpURLConnectionTest {

    static final String PASSWORD = "Alice-Pass-2026";

    static Process server;
    static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = ss.getLocalPort();
        }
        server = new ProcessBuilder("java", "stubs/NtlmWebServer.java", "" + port).inheritIO().start();
        for (int i = 0; ; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                break;
            } catch (IOException ioe) {
                if (i == 150) throw ioe;
                Thread.sleep(200);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    static HttpURLConnection open(String path) throws IOException {
        return new HttpURLConnection(new URL("http://127.0.0.1:" + port + path));
    }

    // Runs the action with alice's credential (and the given password) in the Subject.
    static Object as(String password, PrivilegedExceptionAction<Object> action) throws Exception {
        try {
            return RunAs.runAs(action, new PasswordCredential("EXAMPLE\\alice", password.toCharArray()));
        } catch (PrivilegedActionException pae) {
            throw pae.getException();
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        for (int n; (n = in.read(buf)) >= 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    @Test(timeout = 60000)
    public void getAndPostAuthenticateWithNtlm() throws Exception {
        HttpURLConnection conn = open("/hello");
        try {
            String body = (String)as(PASSWORD, () -> read(conn.getInputStream()));
            assertTrue(body, body.startsWith("user=EXAMPLE\\alice\nmethod=GET\npath=/hello\n"));
            assertEquals(200, conn.getResponseCode());
            assertEquals("text/plain", conn.getHeaderField("Content-Type"));
            assertEquals(Arrays.asList("text/plain"), conn.getHeaderFields().get("Content-Type"));
        } finally {
            conn.disconnect();
        }

        HttpURLConnection post = open("/form");
        try {
            String body = (String)as(PASSWORD, () -> {
                OutputStream out = post.getOutputStream();
                out.write("a=1&b=2".getBytes("US-ASCII"));
                out.close();
                return read(post.getInputStream());
            });
            assertTrue(body, body.contains("method=POST\npath=/form\nbody=a=1&b=2\n"));
        } finally {
            post.disconnect();
        }
    }

    @Test(timeout = 60000)
    public void redirectIsFollowedWithItsCookieUnlessTurnedOff() throws Exception {
        HttpURLConnection conn = open("/redirect");
        try {
            String body = (String)as(PASSWORD, () -> read(conn.getInputStream()));
            assertTrue(body, body.contains("path=/target\nbody=\ncookie=visit=1\n"));
        } finally {
            conn.disconnect();
        }

        HttpURLConnection stay = open("/redirect");
        stay.setInstanceFollowRedirects(false);
        try {
            as(PASSWORD, () -> stay.getInputStream());
            fail("302 followed");
        } catch (HttpException he) {
            assertEquals(302, he.status);
        } finally {
            stay.disconnect();
        }
    }

    @Test(timeout = 60000)
    public void wrongPasswordFails() throws Exception {
        HttpURLConnection conn = open("/hello");
        try {
            as("Wrong-Pass", () -> conn.getInputStream());
            fail("authenticated with a wrong password");
        } catch (HttpException he) {
            assertEquals(401, he.status);
        } finally {
            conn.disconnect();
        }
    }
}
