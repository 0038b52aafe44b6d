package ralroto.ntlm;

import ralroto.io.ByteBuffer;
import ralroto.security.SecurityProviderException;

/* PLACEHOLDER - to be replaced */
class NtlmSessionSecurity {
    NtlmSessionSecurity(NtlmSecurityProvider provider, boolean isClientToServer, boolean doSealing, boolean doKeyExch) throws SecurityProviderException {}
    void wrap(ByteBuffer bb) throws SecurityProviderException { throw new SecurityProviderException(0, "TODO"); }
    void unwrap(ByteBuffer bb) throws SecurityProviderException { throw new SecurityProviderException(0, "TODO"); }
}
