/*
 * Adds the LsarLookupNames call (opnum 0x0e) to jcifs's lsarpc types. encode_in writes the policy
 * handle, the names, the input SID array, the level and the mapped count. decode_out reads back
 * the referenced domains, the translated SIDs, the mapped count and the status.
 * MsrpcLsarLookupNames subclasses it to fix the request's defaults.
 */
package ralroto.dcerpc.msrpc;

import jcifs.dcerpc.DcerpcMessage;
import jcifs.dcerpc.rpc;
import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.ndr.NdrException;

/**
 * jcifs's lsarpc types (LsarTranslatedSid, LsarTransSidArray, LsarRefDomainList, ...) and the
 * LsarLookupNames call that jcifs does not have.
 */
public class lsarpc extends jcifs.dcerpc.msrpc.lsarpc {

    public static class LsarLookupNames extends DcerpcMessage {

        public int getOpnum() { return 0x0e; }

        public int retval;
        public rpc.policy_handle handle;
        public int count;
        public rpc.unicode_string[] names;
        public LsarRefDomainList referenced_domains;
        public LsarTransSidArray translated_sids;
        public short level;
        public int mapped_count;

        public LsarLookupNames(rpc.policy_handle handle,
                    int count,
                    rpc.unicode_string[] names,
                    LsarRefDomainList referenced_domains,
                    LsarTransSidArray translated_sids,
                    short level,
                    int mapped_count) {
            this.handle = handle;
            this.count = count;
            this.names = names;
            this.referenced_domains = referenced_domains;
            this.translated_sids = translated_sids;
            this.level = level;
            this.mapped_count = mapped_count;
        }

        /**
         * count is written both as the parameter and as the array's conformance, and the loop
         * indexes names by it, so it must not exceed names.length.
         */
        public void encode_in(NdrBuffer _dst) throws NdrException {
            handle.encode(_dst);
            _dst.enc_ndr_long(count);
            int _namess = count;
            _dst.enc_ndr_long(_namess);
            int _namesi = _dst.index;
            // Reserves 8 bytes per name header (two shorts and a referent), for example 24 for
            // three names, and encodes the names through a buffer derived at the reserved spot.
            _dst.advance(8 * _namess);

            NdrBuffer _namesd = _dst.derive(_namesi);
            for (int _i = 0; _i < _namess; _i++) {
                names[_i].encode(_namesd);
            }
            translated_sids.encode(_dst);
            _dst.enc_ndr_short(level);
            _dst.enc_ndr_long(mapped_count);
        }
        /**
         * translated_sids must already be set, because it is decoded without a pointer check.
         * referenced_domains is created only when the reply's pointer is nonzero and the caller
         * passed none.
         */
        public void decode_out(NdrBuffer _src) throws NdrException {
            int _domainsp = _src.dec_ndr_long();
            if (_domainsp != 0) {
                if (referenced_domains == null) {
                    referenced_domains = new LsarRefDomainList();
                }
                referenced_domains.decode(_src);
            }
            translated_sids.decode(_src);
            mapped_count = (int)_src.dec_ndr_long();
            retval = (int)_src.dec_ndr_long();
        }
    }
}
