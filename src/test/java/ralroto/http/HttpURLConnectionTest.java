/*
 * Drives the project's HttpURLConnection and HttpPeer against a stub NTLM web server started as a
 * separate JVM, and against small local socket servers that replay canned responses. Requests run
 * inside RunAs with a password credential for the test account, and the as helper unwraps failures
 * so HttpException can be caught with its status. The tests cover GET and POST with NTLM,
 * redirects with cookies, reuse of pooled connections by the same Subject only and only while
 * open, TLS host-name checks, and a wrong password.
 */
package ralroto.http;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.Subject;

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
        // Binding port 0 picks a free port, which is released before the stub server binds it.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = ss.getLocalPort();
        }
        server = new ProcessBuilder("java", "stubs/NtlmWebServer.java", "" + port).inheritIO().start();
        // Polls until the stub accepts a connection: 151 attempts with 200 ms pauses, about 30
        // seconds, after which the last connect error is thrown.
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
            // RunAs delivers the action's failure wrapped in PrivilegedActionException; rethrowing
            // the cause lets tests catch HttpException directly.
            return RunAs.runAs(action, new PasswordCredential("EXAMPLE\\alice", password.toCharArray()));
        } catch (PrivilegedActionException pae) {
            throw pae.getException();
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        // Reads until the stream reports its end, then decodes the bytes as UTF-8.
        for (int n; (n = in.read(buf)) >= 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    @Test(timeout = 60000)
    public void getAndPostAuthenticateWithNtlm() throws Exception {
        HttpURLConnection conn = open("/hello");
        try {
            // The body's first lines name the authenticated user, method and path, so matching
            // them shows the NTLM exchange finished as the test account.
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
                // The body is written and closed before the response is read, all of it inside the
                // Subject.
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
            // Following the redirect lands on /target with an empty body, and the visit cookie is
            // sent along.
            assertTrue(body, body.contains("path=/target\nbody=\ncookie=visit=1\n"));
        } finally {
            conn.disconnect();
        }

        HttpURLConnection stay = open("/redirect");
        // With following turned off, the 302 reaches the caller as an HttpException carrying that
        // status.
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
    public void aCompletedConnectionIsReusedAndNotClosedByItsDisconnect() throws Exception {
        HttpURLConnection first = open("/hello");
        HttpURLConnection second = open("/again");
        String body = (String)as(PASSWORD, () -> {
            read(first.getInputStream());
            // The second connection takes the pooled socket, already authenticated for this Subject,
            // so it needs no credential.
            Subject.getSubject(AccessController.getContext()).getPrivateCredentials().clear();
            second.connect();
            // The first connection is disconnected only after the second has taken the pooled
            // socket, so its disconnect must leave that socket open.
            first.disconnect();
            return read(second.getInputStream());
        });
        second.disconnect();
        assertTrue(body, body.startsWith("user=EXAMPLE\\alice\nmethod=GET\npath=/again\n"));
    }

    @Test(timeout = 60000)
    public void aConnectionAuthenticatedForOneSubjectIsNotHandedToAnother() throws Exception {
        HttpURLConnection first = open("/hello");
        as(PASSWORD, () -> read(first.getInputStream()));
        HttpURLConnection second = open("/again");
        try {
            // Read with no Subject at all, the second request may not use the socket authenticated
            // for the test account, so it gets a 401.
            read(second.getInputStream());
            fail("served as alice with no Subject");
        } catch (HttpException he) {
            assertEquals(401, he.status);
        } finally {
            second.disconnect();
        }
    }

    /**
     * A complete response whose Connection: close header tells the client not to reuse the socket.
     */
    static final String OK = "HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok";

    // Answers one request on each of the next connections with the next response, then closes it.
    static int serve(ServerSocket ss, String... responses) {
        new Thread(() -> {
            for (String response : responses) {
                try (Socket s = ss.accept()) {
                    InputStream in = s.getInputStream();
                    // Skips the request by counting consecutive CR and LF bytes: four in a row
                    // mark the blank line after the headers, and any other byte resets the count.
                    for (int b, n = 0; n < 4 && (b = in.read()) >= 0; ) n = b == '\r' || b == '\n' ? n + 1 : 0;
                    s.getOutputStream().write(response.getBytes("US-ASCII"));
                } catch (IOException ioe) {
                    // the next connection gets the next response
                }
            }
        }).start();
        // The port is returned at once while the thread accepts in the background.
        return ss.getLocalPort();
    }

    @Test(timeout = 60000)
    public void connectionsThatTheServerClosesAreNotReused() throws Exception {
        // A 302 to /b, then two plain answers, each on its own connection closed after one
        // response; the backlog of 3 lets those connections queue while the thread serves them one
        // at a time.
        int p = serve(new ServerSocket(0, 3, InetAddress.getByName("127.0.0.1")),
            "HTTP/1.1 302 Found\r\nLocation: /b\r\nConnection: close\r\nContent-Length: 0\r\n\r\n", OK, OK);
        URL url = new URL("http://127.0.0.1:" + p + "/a");
        // The first read follows the redirect to /b and gets the second response; the next request
        // gets the third, which it can only reach on a new connection because the server closed
        // every earlier one.
        assertEquals("ok", read(new HttpURLConnection(url).getInputStream()));
        assertEquals("ok", read(new HttpURLConnection(url).getInputStream()));
    }

    @Test(timeout = 60000)
    public void httpsChecksTheServerName() throws Exception {
        File file = new File("target/https.p12");
        // Deleted first so keytool writes the key pair into a new store and does not find its
        // default alias already there.
        file.delete();
        char[] pass = "changeit".toCharArray();
        // Generates an RSA key pair with a self-signed certificate for dc1.example.com, used below
        // as both the server's key and the only trusted certificate.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keystore", file.getPath(), "-storepass", "changeit", "-keyalg", "RSA",
            "-dname", "CN=dc1.example.com", "-ext", "SAN=dns:dc1.example.com").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // The default context is swapped so connections made through it trust this certificate,
        // and the finally block restores it for later tests.
        SSLContext previous = SSLContext.getDefault();
        SSLContext.setDefault(context);
        try {
            // Two responses: the failed handshake of the first connection uses up one, and the
            // peer below gets the other.
            int p = serve(context.getServerSocketFactory().createServerSocket(0, 2, InetAddress.getByName("127.0.0.1")), OK, OK);

            // The trusted certificate names dc1.example.com, not 127.0.0.1.
            try {
                read(new HttpURLConnection(new URL("https://127.0.0.1:" + p + "/")).getInputStream());
                fail("certificate accepted for another name");
            } catch (IOException expected) {
            }

            // By that name, looked up in a records file, the server is accepted.
            File records = new File("target/https.records");
            java.nio.file.Files.write(records.toPath(), "dc1.example.com A 127.0.0.1\n".getBytes("US-ASCII"));
            HashMap props = new HashMap();
            props.put("dns.records.path", records.getPath());
            // The peer connects by the certificate's name, which the records file maps to the
            // loopback address, so the name check passes.
            HttpPeer peer = HttpPeer.acquireInstance(props, new URL("https://dc1.example.com:" + p + "/"));
            HttpRequest req = new HttpRequest("GET", "/");
            req.setPeer(peer);
            peer.sendrecv(req, null, 0);
            assertEquals(200, req.status);
            HttpPeer.releaseInstance(peer, true);
        } finally {
            SSLContext.setDefault(previous);
        }
    }

    @Test(timeout = 60000)
    public void wrongPasswordFails() throws Exception {
        HttpURLConnection conn = open("/hello");
        try {
            // The server rejects the response computed from the wrong password, so the read ends
            // with a 401.
            as("Wrong-Pass", () -> conn.getInputStream());
            fail("authenticated with a wrong password");
        } catch (HttpException he) {
            assertEquals(401, he.status);
        } finally {
            conn.disconnect();
        }
    }
}
