/*
 * STUB for tests: a stand-in for an NTLM-protected web server (such as IIS), which Debian does
 * not serve. An HTTP/1.1 keep-alive server on 127.0.0.1 that answers 401 with
 * "WWW-Authenticate: NTLM" until the connection has authenticated. It relays the tokens to
 * Samba's ntlm_auth (squid-2.5-ntlmssp helper protocol, one helper per connection), then answers
 * 200 with a text body naming the user, method, path, request body and Cookie header it got.
 * /redirect answers 302 to /target and sets a cookie for /target. A request carrying more than one
 * Authorization header gets 400.
 *
 * Run: java stubs/NtlmWebServer.java PORT [SMB_CONF]
 * SMB_CONF defaults to $RALROTO_DC_DIR (or /var/tmp/ralroto-dc) + /etc/smb.conf.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class NtlmWebServer {

    static String conf;

    public static void main(String[] args) throws IOException {
        String dir = System.getenv("RALROTO_DC_DIR");
        conf = args.length > 1 ? args[1] : (dir != null ? dir : "/var/tmp/ralroto-dc") + "/etc/smb.conf";
        ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        for (;;) {
            Socket s = ss.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) return sb.length() == 0 ? null : sb.toString();
            if (b != '\r') sb.append((char)b);
        }
        return sb.toString();
    }

    static void respond(OutputStream out, String status, String headers, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + b.length + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(b);
        out.flush();
    }

    static void serve(Socket sock) {
        Process helper = null;
        try (Socket s = sock) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            BufferedReader hin = null;
            Writer hout = null;
            String user = null, request;
            while ((request = readLine(in)) != null) {
                Map<String,String> h = new HashMap<>();
                int nauth = 0;
                String line;
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    int ci = line.indexOf(':');
                    String key = line.substring(0, ci).trim().toLowerCase();
                    if (key.equals("authorization")) nauth++;
                    h.put(key, line.substring(ci + 1).trim());
                }
                // Only a Content-Length body is read; a chunked request body is not decoded,
                // whereas an HTTP/1.1 server must parse chunked transfer coding.
                byte[] body = new byte[Integer.parseInt(h.getOrDefault("content-length", "0"))];
                new DataInputStream(in).readFully(body);
                String[] rl = request.split(" ");

                // A request with several Authorization headers gets 400 here before any NTLM step.
                if (nauth > 1) {
                    respond(out, "400 Bad Request", "", "More than one Authorization header\n");
                    continue;
                }
                String auth = h.get("authorization");
                if (user == null) {
                    String challenge = "NTLM";
                    if (auth != null && auth.startsWith("NTLM ")) {
                        if (helper == null) {
                            helper = new ProcessBuilder("ntlm_auth", "--configfile=" + conf,
                                    "--helper-protocol=squid-2.5-ntlmssp")
                                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
                            hin = new BufferedReader(new InputStreamReader(helper.getInputStream()));
                            hout = new OutputStreamWriter(helper.getOutputStream());
                        }
                        String token = auth.substring(5).trim();
                        // Byte 8 of an NTLMSSP message is its type: 1 negotiate, 3 authenticate.
                        hout.write((Base64.getDecoder().decode(token)[8] == 1 ? "YR " : "KK ") + token + "\n");
                        hout.flush();
                        String answer = hin.readLine();
                        if (answer.startsWith("TT ")) challenge = "NTLM " + answer.substring(3);
                        else if (answer.startsWith("AF ")) user = answer.substring(3);
                    }
                    if (user == null) {
                        respond(out, "401 Unauthorized", "WWW-Authenticate: " + challenge + "\r\n", "Unauthorized\n");
                        continue;
                    }
                }
                if (rl[1].equals("/redirect")) {
                    respond(out, "302 Found", "Location: /target\r\nSet-Cookie: visit=1; Path=/target\r\n", "");
                } else {
                    respond(out, "200 OK", "Content-Type: text/plain\r\n", "user=" + user + "\nmethod=" + rl[0]
                            + "\npath=" + rl[1] + "\nbody=" + new String(body, StandardCharsets.UTF_8)
                            + "\ncookie=" + h.get("cookie") + "\n");
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (helper != null) helper.destroy();
        }
    }
}
