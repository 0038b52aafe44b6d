package ralroto.io;

import java.io.IOException;

/**
 * Thrown when data cannot be encoded or decoded.
 */
public class EncodingException extends IOException {

    /**
     * Being an IOException, it passes through code that catches IOException.
     */
    public EncodingException( String msg ) {
        super( msg );
    }
}
