/*
 * Marshals four NETLOGON calls by hand as jcifs DcerpcMessage subclasses. Each constructor fills
 * the in-parameters and sets ptype 0, encode_in writes them in wire order, and decode_out reads
 * the reply into public fields, ending with the status in retval. NetrAuthenticator both encodes
 * and decodes, while each of the other nested NdrObject types throws NdrException in the direction
 * it does not support. Two static helpers write and read the UTF-16 body of a counted string for
 * the network-info encoder and the SAM-info decoder.
 */
package ralroto.dcerpc.msrpc;

import jcifs.dcerpc.DcerpcMessage;
import jcifs.dcerpc.rpc;
import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.ndr.NdrException;
import jcifs.dcerpc.ndr.NdrObject;

/**
 * The NETLOGON (MS-NRPC) calls the NTLM acceptor uses: NetrServerReqChallenge,
 * NetrServerAuthenticate3, NetrLogonSamLogon (network logon, NETLOGON_VALIDATION_SAM_INFO2)
 * and DsrEnumerateDomainTrusts. NTTIME is 4-byte aligned here, enums and union discriminants
 * are 16-bit, a union's arm (a pointer here) aligns to 4 after its discriminant.
 */
public class netlogon {

    /**
     * Interface identifier and version used for binding, in uuid:major.minor form.
     */
    public static String getSyntax() {
        return "12345678-1234-abcd-ef00-01234567cffb:1.0";
    }

    /* Conformant varying UTF-16 buffer of an lsa_String, after its header */
    static void enc_string_buffer(NdrBuffer _dst, rpc.unicode_string s) {
        // Writes the maximum count, offset 0 and the actual count in 16-bit units, then the units.
        // Byte lengths are halved, so length 10 and maximum_length 12 write 6, 0, 5 and then five
        // shorts. buffer must hold at least length / 2 chars.
        int _bufferl = s.length / 2;
        _dst.enc_ndr_long(s.maximum_length / 2);
        _dst.enc_ndr_long(0);
        _dst.enc_ndr_long(_bufferl);
        for (int _i = 0; _i < _bufferl; _i++) {
            _dst.enc_ndr_short(s.buffer[_i]);
        }
    }
    /**
     * Reads that layout back and discards the maximum count and offset. Only the actual count
     * sizes the result, and a negative count or one above 0xFFFF throws INVALID_CONFORMANCE before
     * any array is allocated.
     */
    static String dec_string_buffer(NdrBuffer _src) throws NdrException {
        _src.dec_ndr_long();
        _src.dec_ndr_long();
        int _bufferl = _src.dec_ndr_long();
        if (_bufferl < 0 || _bufferl > 0xFFFF) throw new NdrException( NdrException.INVALID_CONFORMANCE );
        char[] chars = new char[_bufferl];
        for (int _i = 0; _i < _bufferl; _i++) {
            chars[_i] = (char)_src.dec_ndr_short();
        }
        return new String(chars);
    }

    /**
     * Credential and timestamp, aligned to 4 and written and read in the same order, so one class
     * serves as both the request's credential and the reply's return authenticator.
     */
    public static class NetrAuthenticator extends NdrObject {

        public byte[] cred = new byte[8];
        public int timestamp;

        public void encode(NdrBuffer _dst) throws NdrException {
            _dst.align(4);
            _dst.writeOctetArray(cred, 0, 8);
            _dst.enc_ndr_long(timestamp);
        }
        public void decode(NdrBuffer _src) throws NdrException {
            _src.align(4);
            _src.readOctetArray(cred, 0, 8);
            timestamp = (int)_src.dec_ndr_long();
        }
    }
    /**
     * Network logon input. encode writes every fixed header first, with a referent standing for
     * each buffer, then the bodies in the same order, so adding or moving a member means changing
     * both halves together.
     */
    public static class NetrNetworkInfo extends NdrObject {

        public rpc.unicode_string domain_name;
        public int parameter_control;
        public int logon_id_low;
        public int logon_id_high;
        public rpc.unicode_string account_name;
        public rpc.unicode_string workstation;
        public byte[] challenge;
        public byte[] nt;
        public byte[] lm;

        public void encode(NdrBuffer _dst) throws NdrException {
            _dst.align(4);
            // A counted string header is the byte length, the maximum byte length and a referent
            // for its buffer. None of the three strings may be null, since their lengths are read
            // unconditionally.
            _dst.enc_ndr_short(domain_name.length);
            _dst.enc_ndr_short(domain_name.maximum_length);
            _dst.enc_ndr_referent(domain_name.buffer, 1);
            _dst.enc_ndr_long(parameter_control);
            _dst.enc_ndr_long(logon_id_low);
            _dst.enc_ndr_long(logon_id_high);
            _dst.enc_ndr_short(account_name.length);
            _dst.enc_ndr_short(account_name.maximum_length);
            _dst.enc_ndr_referent(account_name.buffer, 1);
            _dst.enc_ndr_short(workstation.length);
            _dst.enc_ndr_short(workstation.maximum_length);
            _dst.enc_ndr_referent(workstation.buffer, 1);
            // Only the first 8 bytes of challenge are sent, so the array must hold at least 8.
            _dst.writeOctetArray(challenge, 0, 8);
            // Response headers reuse the array length for both length and maximum length, so a
            // 24-byte NT response writes 24, 24 and then a referent.
            _dst.enc_ndr_short(nt.length);
            _dst.enc_ndr_short(nt.length);
            _dst.enc_ndr_referent(nt, 1);
            _dst.enc_ndr_short(lm.length);
            _dst.enc_ndr_short(lm.length);
            _dst.enc_ndr_referent(lm, 1);

            // Deferred bodies follow in header order: the three strings, then each response as
            // maximum count, offset 0, actual count and its raw bytes.
            enc_string_buffer(_dst, domain_name);
            enc_string_buffer(_dst, account_name);
            enc_string_buffer(_dst, workstation);
            _dst.enc_ndr_long(nt.length);
            _dst.enc_ndr_long(0);
            _dst.enc_ndr_long(nt.length);
            _dst.writeOctetArray(nt, 0, nt.length);
            _dst.enc_ndr_long(lm.length);
            _dst.enc_ndr_long(0);
            _dst.enc_ndr_long(lm.length);
            _dst.writeOctetArray(lm, 0, lm.length);
        }
        public void decode(NdrBuffer _src) throws NdrException {
            throw new NdrException("NetrNetworkInfo is only sent");
        }
    }
    /* netr_SamInfo3: netr_SamBaseInfo with ExtraSids; only the members the acceptor reads are kept */
    public static class NetrSamInfo3 extends NdrObject {

        public String account_name;
        public int rid;
        public int primary_gid;
        public int[] group_rids;
        public int user_flags;
        public byte[] key = new byte[16];
        public String logon_server;
        public String domain;
        public rpc.sid_t domain_sid;
        /**
         * Extra SIDs in array order. An entry whose pointer was zero stays null, and the array
         * stays null when the list pointer is zero.
         */
        public rpc.sid_t[] sids;

        public void encode(NdrBuffer _dst) throws NdrException {
            throw new NdrException("NetrSamInfo3 is only received");
        }
        /**
         * Reads in two passes. The fixed part is read in wire order, keeping each pointer, and
         * then the deferred bodies are read in the order those pointers appeared, with a body only
         * for each nonzero pointer. The stream position depends on both passes agreeing, so any
         * member added to the fixed part needs its body read at the matching place below.
         */
        public void decode(NdrBuffer _src) throws NdrException {
            _src.align(4);
            _src.advance(6 * 8); /* six NTTIMEs: logon, logoff, expiry and password times */
            int[] _stringps = new int[6]; /* account_name, full_name, logon_script, profile_path, home_directory, home_drive */
            // Each string header is a byte length and a maximum length, both discarded, and a
            // pointer kept for the second pass.
            for (int _i = 0; _i < 6; _i++) {
                _src.dec_ndr_short();
                _src.dec_ndr_short();
                _stringps[_i] = _src.dec_ndr_long();
            }
            _src.dec_ndr_short(); /* logon_count */
            _src.dec_ndr_short(); /* bad_password_count */
            rid = (int)_src.dec_ndr_long();
            primary_gid = (int)_src.dec_ndr_long();
            // The group count is dropped, and the deferred array's own conformance count sizes
            // group_rids instead.
            _src.dec_ndr_long(); /* groups.count */
            int _ridsp = _src.dec_ndr_long();
            user_flags = (int)_src.dec_ndr_long();
            _src.readOctetArray(key, 0, 16);
            _src.dec_ndr_short();
            _src.dec_ndr_short();
            int _logon_serverp = _src.dec_ndr_long();
            _src.dec_ndr_short();
            _src.dec_ndr_short();
            int _domainp = _src.dec_ndr_long();
            int _domain_sidp = _src.dec_ndr_long();
            _src.advance(8); /* LMSessKey */
            _src.dec_ndr_long(); /* acct_flags */
            _src.advance(7 * 4); /* unknown[7] */
            _src.dec_ndr_long(); /* sidcount */
            int _sidsp = _src.dec_ndr_long();

            // String bodies come first. Every present body is read so the position stays right,
            // but only index 0, the account name, is stored.
            for (int _i = 0; _i < 6; _i++) {
                if (_stringps[_i] != 0) {
                    String s = dec_string_buffer(_src);
                    if (_i == 0)
                        account_name = s;
                }
            }
            if (_ridsp != 0) {
                // Each group entry is a RID and an attributes word, so a count of 2 reads four
                // longs and keeps two RIDs.
                int _ridss = _src.dec_ndr_long();
                if (_ridss < 0 || _ridss > 0xFFFF) throw new NdrException( NdrException.INVALID_CONFORMANCE );
                group_rids = new int[_ridss];
                for (int _i = 0; _i < _ridss; _i++) {
                    group_rids[_i] = (int)_src.dec_ndr_long();
                    _src.dec_ndr_long(); /* attributes */
                }
            }
            // The logon server and domain bodies and then the domain SID follow, in the same order
            // as their pointers in the fixed part.
            if (_logon_serverp != 0)
                logon_server = dec_string_buffer(_src);
            if (_domainp != 0)
                domain = dec_string_buffer(_src);
            if (_domain_sidp != 0) {
                domain_sid = new rpc.sid_t();
                domain_sid.decode(_src);
            }
            // Extra SIDs come as a conformant array of pointer and attributes pairs, and only
            // after it the SID bodies for the nonzero pointers. This is why the pointers are held
            // in _sidp between the two loops.
            if (_sidsp != 0) {
                int _sidss = _src.dec_ndr_long();
                if (_sidss < 0 || _sidss > 0xFFFF) throw new NdrException( NdrException.INVALID_CONFORMANCE );
                int[] _sidp = new int[_sidss];
                for (int _i = 0; _i < _sidss; _i++) {
                    _sidp[_i] = _src.dec_ndr_long();
                    _src.dec_ndr_long(); /* attributes */
                }
                sids = new rpc.sid_t[_sidss];
                for (int _i = 0; _i < _sidss; _i++) {
                    if (_sidp[_i] != 0) {
                        sids[_i] = new rpc.sid_t();
                        sids[_i].decode(_src);
                    }
                }
            }
        }
    }
    /**
     * One trusted domain: two string pointers, four 32-bit trust values, a SID pointer and a
     * 16-byte GUID. That is 44 bytes of fixed part, a size NetrDomainTrustList relies on when it
     * steps over the array.
     */
    public static class NetrDomainTrust extends NdrObject {

        public String netbios_name;
        public String dns_name;
        public int trust_flags;
        public int parent_index;
        public int trust_type;
        public int trust_attributes;
        public rpc.sid_t sid;
        public byte[] guid = new byte[16];

        public void encode(NdrBuffer _dst) throws NdrException {
            throw new NdrException("NetrDomainTrust is only received");
        }
        /**
         * Reading the fixed part advances the buffer the caller passed, so a list can hand the
         * same buffer to each entry in turn. The bodies are read after the local _src is switched
         * to its deferred buffer, which leaves the caller's reference unchanged.
         */
        public void decode(NdrBuffer _src) throws NdrException {
            _src.align(4);
            int _netbios_namep = _src.dec_ndr_long();
            int _dns_namep = _src.dec_ndr_long();
            trust_flags = (int)_src.dec_ndr_long();
            parent_index = (int)_src.dec_ndr_long();
            trust_type = (int)_src.dec_ndr_long();
            trust_attributes = (int)_src.dec_ndr_long();
            int _sidp = _src.dec_ndr_long();
            _src.readOctetArray(guid, 0, 16);

            // NetBIOS name, DNS name and SID bodies follow in pointer order, each only when its
            // pointer was nonzero. The names are read with dec_ndr_string rather than the
            // counted-string helper.
            if (_netbios_namep != 0) {
                _src = _src.deferred;
                netbios_name = _src.dec_ndr_string();
            }
            if (_dns_namep != 0) {
                _src = _src.deferred;
                dns_name = _src.dec_ndr_string();
            }
            if (_sidp != 0) {
                sid = new rpc.sid_t();
                _src = _src.deferred;
                sid.decode(_src);
            }
        }
    }
    public static class NetrDomainTrustList extends NdrObject {

        public int count;
        public NetrDomainTrust[] array;

        public void encode(NdrBuffer _dst) throws NdrException {
            throw new NdrException("NetrDomainTrustList is only received");
        }
        public void decode(NdrBuffer _src) throws NdrException {
            _src.align(4);
            count = (int)_src.dec_ndr_long();
            int _arrayp = _src.dec_ndr_long();

            // The array sits in the deferred buffer. After its conformance count, the 44-byte
            // fixed entries are stepped over so that later deferred reads start past them, and a
            // buffer derived at the array start walks the entries. Three trusts, for example, skip
            // 132 bytes.
            if (_arrayp != 0) {
                _src = _src.deferred;
                int _arrays = _src.dec_ndr_long();
                int _arrayi = _src.index;
                _src.advance(44 * _arrays);

                if (_arrays < 0 || _arrays > 0xFFFF) throw new NdrException( NdrException.INVALID_CONFORMANCE );
                array = new NetrDomainTrust[_arrays];
                _src = _src.derive(_arrayi);
                for (int _i = 0; _i < _arrays; _i++) {
                    array[_i] = new NetrDomainTrust();
                    array[_i].decode(_src);
                }
            }
        }
    }
    /**
     * Network logon over the secure channel. logon_level selects the logon union arm and
     * validation_level the requested validation. decode_out reads any validation as NetrSamInfo3,
     * whatever level the reply echoes.
     */
    public static class NetrLogonSamLogon extends DcerpcMessage {

        public int getOpnum() { return 0x02; }

        public int retval;
        public String server_name;
        public String computer_name;
        public NetrAuthenticator credential;
        public NetrAuthenticator return_authenticator;
        public short logon_level;
        public NetrNetworkInfo logon;
        public short validation_level;
        public NetrSamInfo3 validation;
        public byte authoritative;

        public NetrLogonSamLogon(String server_name,
                    String computer_name,
                    NetrAuthenticator credential,
                    NetrAuthenticator return_authenticator,
                    short logon_level,
                    NetrNetworkInfo logon,
                    short validation_level) {
            this.server_name = server_name;
            this.computer_name = computer_name;
            this.credential = credential;
            this.return_authenticator = return_authenticator;
            this.logon_level = logon_level;
            this.logon = logon;
            this.validation_level = validation_level;
            ptype = 0;
        }

        /**
         * Each optional argument takes a referent, followed inline by its value when non-null. A
         * null argument writes only its referent.
         */
        public void encode_in(NdrBuffer _dst) throws NdrException {
            _dst.enc_ndr_referent(server_name, 1);
            if (server_name != null) {
                _dst.enc_ndr_string(server_name);
            }
            _dst.enc_ndr_referent(computer_name, 1);
            if (computer_name != null) {
                _dst.enc_ndr_string(computer_name);
            }
            _dst.enc_ndr_referent(credential, 1);
            if (credential != null) {
                credential.encode(_dst);
            }
            _dst.enc_ndr_referent(return_authenticator, 1);
            if (return_authenticator != null) {
                return_authenticator.encode(_dst);
            }
            // The logon level goes out twice, once as the parameter and once as the union's
            // discriminant, before the pointer arm and the NetrNetworkInfo.
            _dst.enc_ndr_short(logon_level);
            _dst.enc_ndr_short(logon_level);
            _dst.enc_ndr_referent(logon, 1);
            if (logon != null) {
                logon.encode(_dst);
            }
            _dst.enc_ndr_short(validation_level);
        }
        /**
         * Reply order: the return authenticator's pointer and body, the echoed validation level
         * (dropped), the validation pointer and body, the one-byte authoritative flag and then the
         * status.
         */
        public void decode_out(NdrBuffer _src) throws NdrException {
            int _return_authenticatorp = _src.dec_ndr_long();
            if (_return_authenticatorp != 0) {
                if (return_authenticator == null) {
                    return_authenticator = new NetrAuthenticator();
                }
                return_authenticator.decode(_src);
            }
            _src.dec_ndr_short(); /* validation_level */
            int _validationp = _src.dec_ndr_long();
            if (_validationp != 0) {
                validation = new NetrSamInfo3();
                validation.decode(_src);
            }
            authoritative = (byte)_src.dec_ndr_small();
            retval = (int)_src.dec_ndr_long();
        }
    }
    /**
     * Challenge exchange: credentials carries the 8 bytes sent, and return_credentials receives
     * the 8 bytes the server answers with.
     */
    public static class NetrServerReqChallenge extends DcerpcMessage {

        public int getOpnum() { return 0x04; }

        public int retval;
        public String server_name;
        public String computer_name;
        public byte[] credentials;
        public byte[] return_credentials = new byte[8];

        public NetrServerReqChallenge(String server_name,
                    String computer_name,
                    byte[] credentials) {
            this.server_name = server_name;
            this.computer_name = computer_name;
            this.credentials = credentials;
            ptype = 0;
        }

        /**
         * server_name is optional and gets a referent. computer_name is written with no referent,
         * and only the first 8 bytes of credentials are sent.
         */
        public void encode_in(NdrBuffer _dst) throws NdrException {
            _dst.enc_ndr_referent(server_name, 1);
            if (server_name != null) {
                _dst.enc_ndr_string(server_name);
            }
            _dst.enc_ndr_string(computer_name);
            _dst.writeOctetArray(credentials, 0, 8);
        }
        public void decode_out(NdrBuffer _src) throws NdrException {
            _src.readOctetArray(return_credentials, 0, 8);
            retval = (int)_src.dec_ndr_long();
        }
    }
    /**
     * Authenticates with an 8-byte credential and the requested negotiate flags. decode_out
     * overwrites negotiate_flags with the flags the server returns and fills return_credentials
     * and rid.
     */
    public static class NetrServerAuthenticate3 extends DcerpcMessage {

        public int getOpnum() { return 0x1a; }

        public int retval;
        public String server_name;
        public String account_name;
        public short secure_channel_type;
        public String computer_name;
        public byte[] credentials;
        public byte[] return_credentials = new byte[8];
        public int negotiate_flags;
        public int rid;

        public NetrServerAuthenticate3(String server_name,
                    String account_name,
                    short secure_channel_type,
                    String computer_name,
                    byte[] credentials,
                    int negotiate_flags) {
            this.server_name = server_name;
            this.account_name = account_name;
            this.secure_channel_type = secure_channel_type;
            this.computer_name = computer_name;
            this.credentials = credentials;
            this.negotiate_flags = negotiate_flags;
            ptype = 0;
        }

        public void encode_in(NdrBuffer _dst) throws NdrException {
            _dst.enc_ndr_referent(server_name, 1);
            if (server_name != null) {
                _dst.enc_ndr_string(server_name);
            }
            _dst.enc_ndr_string(account_name);
            _dst.enc_ndr_short(secure_channel_type);
            _dst.enc_ndr_string(computer_name);
            _dst.writeOctetArray(credentials, 0, 8);
            _dst.enc_ndr_long(negotiate_flags);
        }
        public void decode_out(NdrBuffer _src) throws NdrException {
            _src.readOctetArray(return_credentials, 0, 8);
            negotiate_flags = (int)_src.dec_ndr_long();
            rid = (int)_src.dec_ndr_long();
            retval = (int)_src.dec_ndr_long();
        }
    }
    /**
     * Domain trust enumeration filtered by trust_flags. The reply fills the preallocated trusts
     * list, then retval.
     */
    public static class NetrDsrEnumerateDomainTrusts extends DcerpcMessage {

        public int getOpnum() { return 0x28; }

        public int retval;
        public String server_name;
        public int trust_flags;
        public NetrDomainTrustList trusts = new NetrDomainTrustList();

        public NetrDsrEnumerateDomainTrusts(String server_name, int trust_flags) {
            this.server_name = server_name;
            this.trust_flags = trust_flags;
            ptype = 0;
        }

        public void encode_in(NdrBuffer _dst) throws NdrException {
            _dst.enc_ndr_referent(server_name, 1);
            if (server_name != null) {
                _dst.enc_ndr_string(server_name);
            }
            _dst.enc_ndr_long(trust_flags);
        }
        /**
         * The list decodes its count, its pointer, the fixed entries and their deferred names and
         * SIDs before returning, so retval is read only after all of them are consumed.
         */
        public void decode_out(NdrBuffer _src) throws NdrException {
            trusts.decode(_src);
            retval = (int)_src.dec_ndr_long();
        }
    }
}
