package ralroto.security;

/**
 * A credential that names the principal it belongs to.
 */
public interface Credential {

    /**
     * Names the account this credential is for; PasswordCredential builds it from the account
     * name.
     */
    public SecurityPrincipal getSecurityPrincipal();
}
