package ralroto.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cookies a peer was given, by name, each with the path it applies to ("/" when none is set).
 */
class CookieList {

    /**
     * A repeated name replaces the value and path but keeps its first position, since
     * LinkedHashMap keeps insertion order.
     */
    Map<String,String[]> cookies = new LinkedHashMap<String,String[]>();

    /**
     * Takes "name=value" and the Path attribute of a Set-Cookie value. Other attributes are ignored.
     */
    void setCookie( String setCookieHeader ) {
        // With several Path attributes the last one wins; the path is kept as given.
        String[] parts = setCookieHeader.split( ";" );
        String path = "/";
        for( int i = 1; i < parts.length; i++ ) {
            String attr = parts[i].trim();
            if( attr.regionMatches( true, 0, "Path=", 0, 5 ))
                path = attr.substring( 5 );
        }
        String pair = parts[0].trim();
        int ei = pair.indexOf( '=' );
        // A pair without '=' or with an empty name is dropped. The whole "name=value" string is
        // stored for the header.
        if( ei > 0 )
            cookies.put( pair.substring( 0, ei ), new String[] { pair, path } );
    }

    /**
     * The Cookie header value for a request path: the cookies whose path starts it, or null.
     */
    String getCookieHeader( String path ) {
        StringBuilder sb = new StringBuilder();
        for( String[] c : cookies.values() ) {
            // This is a plain prefix match, so path "/a" also matches a request for "/ab".
            if( path.startsWith( c[1] )) {
                if( sb.length() > 0 )
                    sb.append( "; " );
                sb.append( c[0] );
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }
}
