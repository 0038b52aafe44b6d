package ralroto.ntlm;

import java.io.IOException;
import java.util.Map;

import ralroto.security.SecurityProvider;
import ralroto.security.SecurityProviderException;

/* PLACEHOLDER - to be replaced */
class Netlogon extends SecurityProvider {
    Netlogon(String name, Map props) throws SecurityProviderException { super(props); }
    void validate(NtlmResponse resp, byte[] userSessionKey, NtlmAccount acct) throws IOException, SecurityProviderException { throw new IOException("TODO"); }
    Map getDomainTrusts() throws IOException, SecurityProviderException { throw new IOException("TODO"); }
    void disconnect(boolean hard) {}
}
