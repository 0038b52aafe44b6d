package ralroto.util;

import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * This class parses LDAP URLs.
 * LDAP URLs have the form: <br>
 * ldap://<host>[:<port>]/<base>[?<attrs>[?<scope>[?filter]]]
 * Any or all of the base, scope, attrs, and filter parameters
 * may be omitted.
 */

public class LdapUrl {

    public static final String WARNING_API_NOT_SUPPORTED =
            "EVEN IF DECLARED PUBLIC, CLASSES OR INTERFACES THAT ARE " +
                    "NOT DOCUMENTED ARE NOT SUPPORTED AND MAY CHANGE AT ANY TIME WITHOUT NOTICE.";

    String urlstr = null;
    String scheme = null;
    String host = null;
    int port = -1;
    String base = null;
    String[] attrs = null;
    int scope;
    String filter;

    /**
     * Constructor. base, attrs and filter will be null
     * and scope will be 0 if not specified in the URL string.
     *
     * @param urlstr the string url to be parsed
     */

    public LdapUrl(String urlstr) throws MalformedURLException {
        ArrayList attrList = null;
        char ch = 'x';
        int start = 0;
        int state = 0;
        int pos = 0;

        // Past the end of the string, ch becomes 0 for one final pass, so the last open token is
        // still closed. A NUL character inside the string ends parsing in the same way.
        while (ch != (char) 0) {
            ch = pos == urlstr.length() ? 0 : urlstr.charAt(pos);

            switch (state) {
                case 0: // find end of scheme
                    // A string without ':' is rejected, so every URL needs a scheme.
                    if (ch == 0) throw new MalformedURLException();
                    if (ch == ':') {
                        if (pos != 4 ||
                                !urlstr.regionMatches(true, 0, "ldap", 0, 4)) {
                            this.scheme = urlstr.substring(0, pos).trim();
                            if (this.scheme.length() == 0) {
                                throw new MalformedURLException("Invalid scheme");
                            }
                        }
                        state = 1;
                    }
                    break;

                case 1:    // find start of host
                case 2:
                    // Exactly two slashes must follow the colon.
                    if (ch != '/') {
                        throw new MalformedURLException();
                    }
                    start = pos + 1;
                    state++;
                    break;

                case 3: // find end of host
                    if (ch != 0 && ch != ':' && ch != '/') {
                        break;
                    }
                    if (pos > start) {
                        this.host = urlstr.substring(start, pos);
                    }
                    state = ch == ':' ? 4 : 5;
                    start = pos + 1;
                    break;

                case 4: // find end of port
                    if (ch != 0 && ch != '/') {
                        break;
                    }
                    // An empty port leaves -1. Any port of 0 or less makes getPort fall back to
                    // the scheme default.
                    if (pos > start) {
                        try {
                            this.port = Integer.parseInt(urlstr.substring(start, pos));
                        } catch (NumberFormatException nfe) {
                            throw new MalformedURLException("Invalid port");
                        }
                    }
                    state = 5;
                    start = pos + 1;
                    break;

                case 5: // find Base DN
                case 6: // find scope
                case 7: // find filter
                    if (ch != 0 && ch != '?') {
                        break;
                    }
                    if (pos > start) {
                        String tmp = urlstr.substring(start, pos).trim();
                        if (tmp.length() > 0) {
                            if (state == 5) {
                                this.base = tmp;
                            } else if (state == 6) {
                                if (tmp.equalsIgnoreCase("base")) {
                                    this.scope = 0;
                                } else if (tmp.equalsIgnoreCase("one")) {
                                    this.scope = 1;
                                } else if (tmp.equalsIgnoreCase("sub")) {
                                    this.scope = 2;
                                } else {
                                    // Only base, one and sub are accepted. An empty scope keeps
                                    // the default 0.
                                    throw new MalformedURLException("Invalid scope");
                                }
                            } else {
                                this.filter = tmp;
                            }
                        }
                    }
                    // attributes follow the base DN
                    if (state == 5) {
                        state = 10;
                    } else {
                        state++;
                    }
                    start = pos + 1;
                    break;

                case 10:    // find attrs
                    // Attributes are split on commas and empty items are skipped. attrs stays null
                    // if none remain.
                    if (ch != ',' && ch != 0 && ch != '?') {
                        break;
                    }
                    if (pos > start) {
                        String tmp = urlstr.substring(start, pos).trim();
                        if (tmp.length() > 0) {
                            if (attrList == null) {
                                attrList = new ArrayList();
                            }
                            attrList.add(tmp);
                        }
                    }
                    if (ch != ',') {
                        if (attrList != null) {
                            this.attrs = (String[]) attrList.toArray(new String[attrList.size()]);
                        }
                        state = 6;
                    }
                    start = pos + 1;
                    break;
                default:
                    throw new MalformedURLException();
            }
            pos++;
        }

        this.urlstr = urlstr;
    }

    /**
     * get the scheme for the URL.
     */

    public String getScheme() {
        return this.scheme != null ? this.scheme : "ldap";
    }

    /**
     * get the hostname for the URL.
     */

    public String getHost() {
        return this.host;
    }

    /**
     * get the port for the URL.
     */

    public int getPort() {
        if (this.port > 0) return this.port;
        // With no explicit positive port, the defaults are 636 for ldaps and 389 for any other
        // scheme.
        return this.scheme != null && this.scheme.equalsIgnoreCase("ldaps") ? 636 : 389;
    }

    /**
     * Get the base DN for the URL. (may be null)
     */

    public String getBase() {
        return this.base;
    }

    /**
     * Get the attributes for the URL. (may be null)
     */

    public String[] getAttributes() {
        return this.attrs;
    }

    /**
     * Get the scope for the URL: 0 for base, 1 for one, 2 for sub.
     * The default scope is 0.
     */

    public int getScope() {
        return this.scope;
    }

    /**
     * Get the filter for the URL. (may be null)
     */

    public String getFilter() {
        return this.filter;
    }

    /**
     * returns the string URL passed to the constructor.
     */

    @Override
    public String toString() {
        return this.urlstr;
    }
}
