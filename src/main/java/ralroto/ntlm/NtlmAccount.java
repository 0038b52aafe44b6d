package ralroto.ntlm;

import java.util.HashMap;

import jcifs.smb.SID;

import ralroto.security.Account;
import ralroto.security.Properties;
import ralroto.security.SecurityProviderException;

/**
 * The account that the domain controller validated: sAMAccountName, objectSid and tokenGroups,
 * a HashMap of the account's group SIDs, each mapped to itself.
 */
public class NtlmAccount extends Properties implements Account {

    NtlmSecurityProvider provider;

    public NtlmAccount(NtlmSecurityProvider provider) {
        this.provider = provider;
    }

    /**
     * False when the name does not resolve to a SID or no groups were stored.
     */
    public boolean isMemberOf(String name) throws SecurityProviderException {
        SID[] sids = new SID[1];
        provider.translateNamesToSids(new String[] { name }, sids);
        HashMap groups = (HashMap)getProperty("tokenGroups", null);
        // Lookup relies on SID equality, since groups is keyed by SID.
        return sids[0] != null && groups != null && groups.containsKey(sids[0]);
    }
}
