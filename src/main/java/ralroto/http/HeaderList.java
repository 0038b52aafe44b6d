package ralroto.http;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jcifs.util.Base64;

/**
 * An ordered list of header lines. Keys are matched without regard to case and may repeat. A
 * response's list holds the status line first, with a null key.
 */
class HeaderList {

    ArrayList<String[]> list = new ArrayList<String[]>();

    /**
     * Replaces the first header with this key and drops any others, or appends it.
     */
    void set( String key, String value ) {
        boolean found = false;
        for( int i = 0; i < list.size(); i++ ) {
            // key must be non-null. The status line's null key never matches.
            if( key.equalsIgnoreCase( list.get( i )[0] )) {
                if( found ) {
                    // Steps back so the element shifted into this slot is still checked.
                    list.remove( i-- );
                } else {
                    // Replaced in place, so the header keeps its position.
                    list.get( i )[1] = value;
                    found = true;
                }
            }
        }
        if( !found )
            append( key, value );
    }

    void append( String key, String value ) {
        list.add( new String[] { key, value } );
    }

    /**
     * The value of the first header with this key, or null.
     */
    Object getHeader( String key ) {
        for( String[] h : list ) {
            if( key.equalsIgnoreCase( h[0] ))
                return h[1];
        }
        return null;
    }

    String getHeaderString( String key ) {
        return (String)getHeader( key );
    }

    /**
     * The first header with this key whose comma-separated value holds the token.
     */
    String getHeaderString( String key, String token, boolean ignoreCase ) {
        for( String[] h : list ) {
            if( key.equalsIgnoreCase( h[0] )) {
                // The whole value is returned when any token matches. For example, "keep-alive,
                // Upgrade" holds "upgrade" when ignoreCase is true.
                for( String t : h[1].split( "," )) {
                    t = t.trim();
                    if( ignoreCase ? t.equalsIgnoreCase( token ) : t.equals( token ))
                        return h[1];
                }
            }
        }
        return null;
    }

    /**
     * index must not be negative. In a response, index 0 is the status line.
     */
    String getHeaderString( int index ) {
        return index < list.size() ? list.get( index )[1] : null;
    }

    String getHeaderKeyString( int index ) {
        return index < list.size() ? list.get( index )[0] : null;
    }

    /**
     * Each key (the status line's null key included) to its values in order.
     */
    Map getHeaderMap() {
        // The status line ends up under the null key, which LinkedHashMap allows. Keys keep the
        // order of their first appearance.
        Map<String,List<String>> map = new LinkedHashMap<String,List<String>>();
        for( String[] h : list ) {
            List<String> values = map.get( h[0] );
            if( values == null ) {
                values = new ArrayList<String>();
                map.put( h[0], values );
            }
            values.add( h[1] );
        }
        return map;
    }

    /**
     * The Base64 token after "scheme " in the first header with this key naming that scheme, an
     * empty array when the scheme stands alone, or null when no such header is present.
     */
    byte[] getHeaderBytesBase64( String key, String scheme, boolean ignoreCase ) {
        for( String[] h : list ) {
            if( !key.equalsIgnoreCase( h[0] ))
                continue;
            String v = h[1].trim();
            int n = scheme.length();
            // The scheme must be a whole word. "NTLM" matches "NTLM abc" and plain "NTLM", but not
            // "NTLMx". A header naming another scheme is passed over and the next one with the key
            // is checked.
            if( v.regionMatches( ignoreCase, 0, scheme, 0, n ) &&
                        (v.length() == n || v.charAt( n ) == ' ' )) {
                String token = v.substring( n ).trim();
                return token.length() == 0 ? new byte[0] : Base64.decode( token );
            }
        }
        return null;
    }
}
