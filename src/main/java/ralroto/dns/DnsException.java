package ralroto.dns;

import java.io.IOException;

/**
 * A DNS error. Code 3 means the name was not found.
 */
public class DnsException extends IOException {

    /**
     * Set by the thrower: 3 means the name was not found, and RecordsFile uses 0 for every file
     * error.
     */
    int code;

    public DnsException( int code, String msg ) {
        super( msg );
        this.code = code;
    }

    public DnsException( int code, String msg, Throwable cause ) {
        super( msg, cause );
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
