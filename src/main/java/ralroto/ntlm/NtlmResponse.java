package ralroto.ntlm;

/**
 * What an NTLMSSP Type 3 message carries for validation at the domain controller. The user
 * session key that the controller returns is written back into sessionKey.
 */
public class NtlmResponse {

    /**
     * Fields are public and taken as given; domain may be null, lmResponse may be null.
     */
    public String domain;
    public String username;
    public byte[] serverChallenge;
    public byte[] sessionNonce;
    public byte[] targetInformation;
    public byte[] lmResponse;
    public byte[] ntResponse;
    public int flags;
    /**
     * Stays null until a key is set from outside this class.
     */
    public byte[] sessionKey = null;

    public NtlmResponse(String domain, String username,
          byte[] serverChallenge, byte[] sessionNonce, byte[] targetInformation,
          byte[] lmResponse, byte[] ntResponse, int flags) {
        this.domain = domain;
        this.username = username;
        this.serverChallenge = serverChallenge;
        this.sessionNonce = sessionNonce;
        this.targetInformation = targetInformation;
        this.lmResponse = lmResponse;
        this.ntResponse = ntResponse;
        this.flags = flags;
    }
}
