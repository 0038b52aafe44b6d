package ralroto.security;

/**
 * An error of a security provider. Codes: 0 general, 1 invalid account name,
 * 2 authentication failed or password required, 4 domain not found.
 */
public class SecurityProviderException extends Exception {

    /**
     * Lets callers tell failures apart without parsing the message; the tests expect 2 for a wrong
     * password and 4 for an unknown domain.
     */
    int code;

    public SecurityProviderException( int code, String msg ) {
        super( msg );
        this.code = code;
    }

    public SecurityProviderException( int code, String msg, Throwable cause ) {
        super( msg, cause );
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
