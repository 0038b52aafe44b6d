package ralroto.http;

import java.io.IOException;

/**
 * An HTTP error with the response status that caused it (0 when there is none).
 */
public class HttpException extends IOException {

    /**
     * Set by the thrower; 0 when there is no response.
     */
    int status;

    public HttpException( int status, String msg ) {
        super( msg );
        this.status = status;
    }

    public HttpException( int status, String msg, Throwable cause ) {
        super( msg, cause );
        this.status = status;
    }
}
