package ralroto.security;

import java.util.Map;

/**
 * An account is a property map that can also answer group membership queries.
 */
public interface Account extends Map {

    /**
     * Returns <tt>true</tt> if this account is a member
     * of the security group <tt>name</tt>.
     *
     * @param name  name of the security group
     * @return      true if the account is a member of the group
     */
    public boolean isMemberOf(String name) throws SecurityProviderException;
}
