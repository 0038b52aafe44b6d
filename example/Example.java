/*
 * The library's example: validates a user at the domain controller, asks whether the user is in a
 * group, then fetches a URL that demands NTLM as that user.
 *
 * usage: java -cp CLASSPATH example/Example.java PROPERTIES USER PASSWORD GROUP URL
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;

import ralroto.http.HttpURLConnection;
import ralroto.ntlm.NtlmSecurityProvider;
import ralroto.security.PasswordCredential;
import ralroto.security.RunAs;
import ralroto.security.SecurityProviderException;

public class Example {

    /**
     * Arguments, in order: properties file, user, password, group, URL. Exit status is 2 on a
     * wrong argument count and 1 when authentication fails.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: java -cp CLASSPATH example/Example.java PROPERTIES USER PASSWORD GROUP URL");
            System.exit(2);
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            props.load(in);
        }

        NtlmSecurityProvider provider = new NtlmSecurityProvider(props);
        try {
            provider.authenticate(new PasswordCredential(args[1], args[2].toCharArray()));
        } catch (SecurityProviderException spe) {
            System.err.println("authentication failed: " + spe.getMessage());
            System.exit(1);
        }
        System.out.println("identity: " + provider.getIdentity());
        System.out.println("member of " + args[3] + ": " + provider.getAccount(null, null).isMemberOf(args[3]));

        final URL url = new URL(args[4]);
        // The request runs inside RunAs with a second PasswordCredential for the same user. Each
        // credential gets its own char array from the password argument.
        RunAs.runAs((PrivilegedExceptionAction)() -> {
            HttpURLConnection conn = new HttpURLConnection(url);
            System.out.println("response code: " + conn.getResponseCode());
            try (InputStream in = conn.getInputStream()) {
                // The body is printed as UTF-8 whatever charset the response declares.
                System.out.println(new String(in.readAllBytes(), "UTF-8"));
            }
            return null;
        }, new PasswordCredential(args[1], args[2].toCharArray()));
    }
}
