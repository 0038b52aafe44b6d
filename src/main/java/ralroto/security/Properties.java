/*
 * A HashMap of named security properties with typed getters and a binary encoding for values.
 * getProperty with a default tells an absent key apart from a key mapped to null, and the getters
 * without a default and the typed getters build on it with the DEFAULT_PROPERTY sentinel.
 * encodeObject and decodeObject write and read a tagged, recursive format: a little-endian 16-bit
 * type, then a 16-bit length, then data, with nested HashMaps and a marker for entries whose value
 * is the key itself. getFilteredProperties copies only the listed keys and feeds the filtering
 * constructor.
 */
package ralroto.security;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jcifs.smb.SID;
import jcifs.util.Hexdump;

import ralroto.io.ByteBuffer;
import ralroto.io.EncodingException;

public class Properties extends HashMap {

    public static final String WARNING_API_NOT_SUPPORTED = "EVEN IF DECLARED PUBLIC, CLASSES OR INTERFACES "
        + "THAT ARE NOT DOCUMENTED ARE NOT SUPPORTED AND MAY CHANGE AT ANY TIME WITHOUT NOTICE.";

    /**
     * Passed as the default so a missing key can be told apart from a key mapped to null; it is
     * compared by identity.
     */
    protected static final Object DEFAULT_PROPERTY = new Object();
    /**
     * Written in place of a map value that is the very object used as its key, and replaced by
     * that key again on decode.
     */
    protected static final Object DUPLICATE_REFERENCE = new Object();

    /**
     * Copies only the listed keys that are present, keeping null values; listed keys that are
     * absent are left out rather than added as null.
     */
    public static Map getFilteredProperties( Map properties, String[] keys ) {
        HashMap ret = new HashMap();
        for( int ki = 0; ki < keys.length; ki++ ) {
            String key = keys[ki];
            if( properties.containsKey( key )) {
                ret.put( key, properties.get( key ));
            }
        }
        return ret;
    }

    /**
     * Same filter for a Properties, read through getProperty so that an overriding subclass
     * supplies the values.
     */
    public static HashMap getFilteredProperties( Properties in, String[] keys )
                throws SecurityProviderException {
        HashMap ret = new HashMap();
        for( int ki = 0; ki < keys.length; ki++ ) {
            Object val = in.getProperty( keys[ki], DEFAULT_PROPERTY );
            if( val != DEFAULT_PROPERTY ) {
        	ret.put( keys[ki], val );
            }
        }
        return ret;
    }

    @SuppressWarnings("unchecked")
    public Properties() {
    }

    @SuppressWarnings("unchecked")
    public Properties( Map properties ) {
        super( properties );
    }

    @SuppressWarnings("unchecked")
    public Properties( Properties properties, String[] keys )
                throws SecurityProviderException {
        super( getFilteredProperties( properties, keys ));
    }

    /*
     * Object type tags: 0 null, 1 byte array, 2 UTF-8 string, 3 SID,
     * 4 HashMap, 5 value that refers back to its own key.
     */
    @SuppressWarnings("unchecked")
    protected void encodeObject( ByteBuffer bb, Object obj )
                throws EncodingException {
        int type = -1, len = -1;
        byte[] data = null;

        if( obj == null ) {
            type = 0;
            // A null value is written as tag 0 with len -1 and no data bytes.
            len = -1;
        } else if( obj instanceof byte[] ) {
            type = 1;
            data = (byte[])obj;
            len = data.length;
        } else if( obj instanceof String ) {
            type = 2;
            try {
                data = ((String)obj).getBytes( "UTF-8" );
                len = data.length;
            } catch( UnsupportedEncodingException uee ) {}
        } else if( obj instanceof SID ) {
            type = 3;
            data = SID.toByteArray( (SID)obj );
            len = data.length;
        } else if( obj instanceof HashMap ) {
            HashMap hmap = (HashMap)obj;
            // A map writes tag 4 and its entry count in the length field, then each key and value
            // recursively, and returns before the shared header write. For example, a map where
            // "a" maps to that same "a" writes 4 and 1, then tag 2 with len 1 and the byte for
            // 'a', then tag 5 with no data.
            bb.encodeUint16le( 4 );
            bb.encodeUint16le( hmap.size());
            Iterator iter = hmap.keySet().iterator();
            while( iter.hasNext()) {
                Object key = iter.next();
                Object val = hmap.get( key );
                // The test uses identity, not equals, so an equal but distinct value is encoded in
                // full.
                if (key == val) val = DUPLICATE_REFERENCE;
                encodeObject( bb, key );
                encodeObject( bb, val );
            }
            return;
        } else if (obj == DUPLICATE_REFERENCE) {
            type = 5;
            len = -1;
        } else {
            throw new EncodingException( "Unsupported object type" );
        }

        bb.encodeUint16le( type );
        bb.encodeUint16le( len );
        // Requiring len > 0 skips the data write for null, for the marker and for empty arrays or
        // strings.
        if( len > 0 ) {
            bb.encodeBytes( data, 0, len );
        }
    }

    @SuppressWarnings("unchecked")
    protected Object decodeObject( ByteBuffer bb )
                throws EncodingException {
        // The fields are read in the order encodeObject writes them: type first, then length.
        int type = bb.decodeUint16le();
        int len = bb.decodeUint16le();

        if( type == 0 || type == -1 ) {
            return null;
        } else if( type == 1 ||
                        type == 2 ||
                            type == 3 ) {
            // Byte arrays, strings and SIDs share the length-prefixed read; the tag then decides
            // the conversion, so tag 3 bytes become new SID(ret, 0).
            byte[] ret = new byte[len];
            bb.decodeBytes( ret, 0, len );

            if( type == 2 ) {
                try {
                    return new String( ret, "UTF-8" );
                } catch( UnsupportedEncodingException uee ) {
                    // If UTF-8 cannot be decoded, the raw bytes are returned instead of a String.
                    return ret;
                }
            } else if( type == 3 ) {
                return new SID( ret, 0 );
            }

            return ret;
        } else if( type == 4 ) {
            HashMap hmap = new HashMap();
            int i;
            // For tag 4, len is the entry count; each pair is decoded recursively, and a tag-5
            // value is swapped back to its decoded key, which undoes the encoder's substitution.
            for( i = 0; i < len; i++ ) {
                Object key = decodeObject( bb );
                Object val = decodeObject( bb );
                if (val == DUPLICATE_REFERENCE) val = key;
                hmap.put( key, val );
            }
            return hmap;
        } else if (type == 5) {
            return DUPLICATE_REFERENCE;
        }

        throw new EncodingException( "Unknown object type: 0x" +
            Hexdump.toHexString( type, 4 ));
    }

    public void setProperty( String name, Object obj )
                throws SecurityProviderException {
        put( name, obj );
    }

    public Object getProperty( String name, Object def )
                throws SecurityProviderException {
        // containsKey is used rather than a null check, so a key explicitly mapped to null returns
        // null instead of def.
        if( containsKey( name )) return get( name );
        return def;
    }

    public Object getProperty( String name )
                throws SecurityProviderException {
        // Throws only when the key is absent; a key mapped to null returns null.
        Object ret = getProperty( name, DEFAULT_PROPERTY );
        if( ret != DEFAULT_PROPERTY ) return ret;
        throw new SecurityProviderException( 0, "Property not set or constructed: "
                    + name );
    }

    public long getPropertyAsLong( String name, long def )
                throws SecurityProviderException {
        Object ret = getProperty( name, DEFAULT_PROPERTY );
        if( ret != DEFAULT_PROPERTY ) {
            // Values are read as Strings. A "0x" prefix selects base 16, so "0x1F" gives 31; other
            // text is parsed in base 10. A stored null or unparsable text throws
            // SecurityProviderException, and an absent key returns def.
            String p = (String)ret;
            if( p == null) {
                throw new SecurityProviderException( 0, "Cannot parse null as numeric value: " + name );
            }
            try {
                if( p.startsWith("0x")) {
                    return Long.parseLong( p.substring( 2 ), 16 );
                } else {
                    return Long.parseLong( p );
                }
            } catch( NumberFormatException nfe ) {
                throw new SecurityProviderException( 0, nfe.getMessage(), nfe );
            }
        }
        return def;
    }

    public boolean getPropertyAsBoolean( String name, boolean def )
                throws SecurityProviderException {
        Object ret = getProperty( name, DEFAULT_PROPERTY );
        if( ret != DEFAULT_PROPERTY ) {
            String p = (String)ret;
            // Only "true" or "yes" in any case, or exactly "1", count as true; any other present
            // value, including null, gives false rather than def.
            return "true".equalsIgnoreCase( p ) ||
                        "1".equals( p ) ||
                            "yes".equalsIgnoreCase( p );
        }
        return def;
    }
}
