package ralroto.util;

import jcifs.dcerpc.rpc;

/**
 * This is a simple wrapper over the JCIFS jcifs.smb.SID
 * class.
 */

public class SID extends jcifs.smb.SID {

    /**
     * Both constructors only pass their arguments to jcifs.smb.SID.
     */
    public SID(SID domsid, int rid) {
        super(domsid, rid);
    }

    public SID(rpc.sid_t sid, int type, String domainName, String acctName, boolean decrementAuthority) {
        super(sid, type, domainName, acctName, decrementAuthority);
    }
}
