/*
 * Builds an LsarLookupNames request for the given names, with empty output containers, level 1 and
 * a zero mapped count.
 */
package ralroto.dcerpc.msrpc;

import jcifs.dcerpc.UnicodeString;
import jcifs.dcerpc.msrpc.LsaPolicyHandle;

/**
 * LsarLookupNames at lookup level 1 (LsapLookupWksta): names to SIDs.
 */
public class MsrpcLsarLookupNames extends lsarpc.LsarLookupNames {

    public MsrpcLsarLookupNames(LsaPolicyHandle policyHandle, UnicodeString[] names) {
        super(policyHandle,
                names.length,
                names,
                new lsarpc.LsarRefDomainList(),
                new lsarpc.LsarTransSidArray(),
                (short)1,
                0);
        // ptype 0 is a DCE RPC request, and one fragment carries the whole call.
        ptype = 0;
        flags = DCERPC_FIRST_FRAG | DCERPC_LAST_FRAG;
    }
}
