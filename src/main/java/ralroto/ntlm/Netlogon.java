/*
 * Validates NTLM responses and lists domain trusts by calling NETLOGON on a domain controller.
 * connect binds the first reachable authority and records it as authority.dns.name.
 * establishSecureChannel derives sessionKey and the first seed from a challenge exchange. validate
 * advances that seed once per NetrLogonSamLogon and checks the controller's reply against it. The
 * handle, sessionKey and seed are shared state: an IOException in validate or in getDomainTrusts
 * calls disconnect(false), which clears all three, so the next call reconnects and
 * re-authenticates. The trust cache is separate from that state and survives a disconnect.
 */
package ralroto.ntlm;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jcifs.dcerpc.DcerpcBinding;
import jcifs.dcerpc.DcerpcHandle;
import jcifs.dcerpc.UnicodeString;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SID;
import jcifs.util.Hexdump;
import jcifs.util.MD4;

import ralroto.dcerpc.msrpc.netlogon;
import ralroto.security.Domain;
import ralroto.security.SecurityPrincipal;
import ralroto.security.SecurityProvider;
import ralroto.security.SecurityProviderException;
import ralroto.util.LogStream;

/**
 * A NETLOGON (MS-NRPC) client for one domain controller, reached over ncacn_np:HOST[\PIPE\NETLOGON]
 * as the service computer account. It keeps an AES secure channel (NetrServerReqChallenge and
 * NetrServerAuthenticate3) whose credential chain signs each NetrLogonSamLogon, and caches the
 * domain trusts. The pipe is opened on first use and reopened after disconnect.
 */
class Netlogon extends SecurityProvider {

  /**
   * Offered in NetrServerAuthenticate3, and it must come back in negotiate_flags, or the secure
   * channel is refused.
   */
  static final int NETLOGON_NEG_SUPPORTS_AES = 0x01000000;
  /**
   * When NetrLogonSamLogon returns this status, validate re-establishes the secure channel once
   * and retries.
   */
  static final int STATUS_ACCESS_DENIED = 0xC0000022;
  static final long DEFAULT_DOMAIN_TRUST_CACHE_EXPIRATION = 600000L; // 10 minutes

  static {
    DcerpcBinding.addInterface("netlogon", netlogon.getSyntax());
  }

  String name;
  DcerpcHandle handle = null;
  /**
   * 16 bytes from establishSecureChannel that key every aes call. It is null until the secure
   * channel is set up and again after disconnect.
   */
  byte[] sessionKey = null;
  /**
   * The current link of the credential chain. When it is null, validate must establish a secure
   * channel before its next NetrLogonSamLogon.
   */
  byte[] seed = null;
  Map trusts = null;
  /**
   * Time in epoch milliseconds after which getDomainTrusts asks the controller again.
   */
  long trustsExpiration = 0L;

  LogStream log = LogStream.getInstance();

  Netlogon(String name, Map props) {
    super(props);
    this.name = name;
  }

  public Object getProperty(String name, Object def) throws SecurityProviderException {
    // The authority is the controller of the open pipe, so asking for it opens one.
    if (name.equals("authority.dns.name") && handle == null) {
      try {
        connect();
      } catch (IOException ioe) {
        throw new SecurityProviderException(0, "Failed to connect to NETLOGON", ioe);
      }
    }
    return super.getProperty(name, def);
  }

  // Opens the pipe to the first authority that answers a bind.
  void connect() throws IOException, SecurityProviderException {
    // Authorities are tried in array order, and the first one that binds becomes
    // authority.dns.name, the server name used by every later RPC.
    String[] names = (String[])getProperty("authority.dns.names");
    NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null,
      (String)getProperty("service.acctname"), (String)getProperty("service.password"));
    // Thrown only when names is empty; otherwise the last bind failure is rethrown.
    IOException last = new IOException("No authority to connect to");
    for (int i = 0; i < names.length; i++) {
      DcerpcHandle h = null;
      try {
        // The handle is held locally so a failed bind can be closed without touching the field
        // handle.
        h = DcerpcHandle.getHandle("ncacn_np:" + names[i] + "[\\PIPE\\NETLOGON]", auth);
        h.bind();
        handle = h;
        put("authority.dns.name", names[i]);
        if (log.level >= 4)
          log.println("Netlogon: " + name + " connected to " + names[i]);
        return;
      } catch (IOException ioe) {
        last = ioe;
        if (log.level >= 3)
          log.println("Netlogon: failed to connect to " + names[i] + ": " + ioe.getMessage());
        if (h != null) {
          try { h.close(); } catch (IOException ioe2) {}
        }
      }
    }
    throw last;
  }

  // AES-128-CFB8 with a zero IV under the session key (MS-NRPC 3.1.4.4.1)
  byte[] aes(int mode, byte[] data) throws GeneralSecurityException {
    // CFB8 without padding keeps the output the same length as the input, so an 8-byte challenge
    // gives an 8-byte credential.
    Cipher aes = Cipher.getInstance("AES/CFB8/NoPadding");
    aes.init(mode, new SecretKeySpec(sessionKey, "AES"), new IvParameterSpec(new byte[16]));
    return aes.doFinal(data);
  }

  byte[] computeCredential(byte[] data) throws IOException {
    try {
      return aes(Cipher.ENCRYPT_MODE, data);
    } catch (GeneralSecurityException gse) {
      throw new IOException("AES credential computation failed", gse);
    }
  }

  // NetrServerReqChallenge and NetrServerAuthenticate3 with AES: sets sessionKey and seed.
  void establishSecureChannel() throws IOException, SecurityProviderException {
    if (handle == null)
      connect();
    String server = "\\\\" + getProperty("authority.dns.name");
    String computer = (String)getProperty("localhost.netbios.name");
    String account = new SecurityPrincipal((String)getProperty("service.acctname")).getUsername();
    byte[] clientChallenge = new byte[8];
    // A fresh random client challenge is used for each secure channel, so each one gets a new
    // sessionKey.
    new SecureRandom().nextBytes(clientChallenge);

    netlogon.NetrServerReqChallenge req =
      new netlogon.NetrServerReqChallenge(server, computer, clientChallenge);
    handle.sendrecv(req);
    if (req.retval != 0)
      throw new IOException("NetrServerReqChallenge failed: NT status 0x" +
        Hexdump.toHexString(req.retval, 8));
    byte[] serverChallenge = req.return_credentials;

    try {
      MessageDigest md4 = new MD4();
      // The NT hash is MD4 over the UTF-16LE password of the service account.
      byte[] ntHash = md4.digest(((String)getProperty("service.password")).getBytes("UTF-16LE"));
      Mac hmac = Mac.getInstance("HmacSHA256");
      hmac.init(new SecretKeySpec(ntHash, "HmacSHA256"));
      hmac.update(clientChallenge);
      // Because update takes the client challenge and doFinal the server challenge, this is the
      // first 16 bytes of HMAC-SHA256(ntHash, client challenge then server challenge).
      sessionKey = Arrays.copyOf(hmac.doFinal(serverChallenge), 16);
    } catch (GeneralSecurityException gse) {
      throw new IOException("Failed to compute the NETLOGON session key", gse);
    }
    byte[] clientCredential = computeCredential(clientChallenge);

    netlogon.NetrServerAuthenticate3 auth = new netlogon.NetrServerAuthenticate3(server,
      account, (short)2, computer, clientCredential, NETLOGON_NEG_SUPPORTS_AES);
    handle.sendrecv(auth);
    if (auth.retval != 0)
      throw new IOException("NetrServerAuthenticate3 failed: NT status 0x" +
        Hexdump.toHexString(auth.retval, 8));
    // The server proves it derived the same key by returning AES of the server challenge, which
    // only the same sessionKey reproduces.
    if ((auth.negotiate_flags & NETLOGON_NEG_SUPPORTS_AES) == 0 ||
        !Arrays.equals(auth.return_credentials, computeCredential(serverChallenge)))
      throw new IOException("NetrServerAuthenticate3: server credential check failed");
    // The chain starts at the client credential, and validate moves it forward from here.
    seed = clientCredential;
    if (log.level >= 4)
      log.println("Netlogon: secure channel established as " + account + " (" + computer + ")");
  }

  // Seed + n in its first 32 bits (MS-NRPC 3.1.4.5)
  byte[] seedPlus(int n) {
    byte[] b = seed.clone();
    // Reads the first 4 bytes as a little-endian int and adds n with int wraparound, leaving bytes
    // 4 to 7 unchanged. For example, leading bytes FF 00 00 00 plus 1 give 00 01 00 00.
    int v = (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    v += n;
    b[0] = (byte)v; b[1] = (byte)(v >> 8); b[2] = (byte)(v >> 16); b[3] = (byte)(v >> 24);
    return b;
  }

  void validate(NtlmResponse resp, byte[] userSessionKey, NtlmAccount acct)
        throws IOException, SecurityProviderException {
    byte[] challenge = resp.serverChallenge;
    // A 24-byte NT response under NTLM2 session security answers MD5(server || client challenge).
    boolean ntlm2 = resp.ntResponse.length == 24 && (resp.flags & 0x00080000) != 0;
    try {
      if (ntlm2)
        challenge = Arrays.copyOf(MessageDigest.getInstance("MD5").digest(resp.sessionNonce), 8);
    } catch (GeneralSecurityException gse) {
      throw new IOException(gse);
    }
    netlogon.NetrNetworkInfo info = new netlogon.NetrNetworkInfo();
    info.domain_name = new UnicodeString(resp.domain == null ? "" : resp.domain, false);
    info.parameter_control = 0x00000820; // allow server and workstation trust accounts
    info.account_name = new UnicodeString(resp.username, false);
    info.workstation = new UnicodeString("", false);
    info.challenge = challenge;
    info.nt = resp.ntResponse;
    info.lm = resp.lmResponse == null ? new byte[0] : resp.lmResponse;

    netlogon.NetrLogonSamLogon rpc;
    // One retry, so there are at most two NetrLogonSamLogon calls per validate.
    int retry = 1;
    try {
      for (;;) {
        if (seed == null)
          establishSecureChannel();
        // The timestamp is in seconds. With timestamp 1000, the call sends AES(seed+1000), expects
        // AES(seed+1001) back, and stores seed+1001 as the next seed.
        int timestamp = (int)(System.currentTimeMillis() / 1000L);
        netlogon.NetrAuthenticator credential = new netlogon.NetrAuthenticator();
        credential.cred = computeCredential(seedPlus(timestamp));
        credential.timestamp = timestamp;
        byte[] expected = computeCredential(seedPlus(timestamp + 1));
        // The seed moves forward before the send. If sendrecv throws, the catch below calls
        // disconnect, which clears the seed.
        seed = seedPlus(timestamp + 1);
        rpc = new netlogon.NetrLogonSamLogon("\\\\" + getProperty("authority.dns.name"),
          (String)getProperty("localhost.netbios.name"), credential,
          new netlogon.NetrAuthenticator(), (short)2, info, (short)3);
        handle.sendrecv(rpc);
        if (rpc.retval == STATUS_ACCESS_DENIED) {
          // Another client authenticated as this computer since, so our chain is superseded.
          seed = null;
          // On the second denial retry is already 0, so the loop breaks and the nonzero retval is
          // reported below as a validation failure.
          if (retry-- > 0) {
            if (log.level >= 3)
              log.println("Netlogon: NetrLogonSamLogon access denied - re-establishing secure channel");
            continue;
          }
        } else if (!Arrays.equals(rpc.return_authenticator.cred, expected)) {
          seed = null;
          throw new IOException("NetrLogonSamLogon: return authenticator check failed");
        }
        break;
      }
    } catch (IOException ioe) {
      // Every IOException, including ones from establishSecureChannel and connect, drops the pipe
      // and the secure channel before it is rethrown.
      disconnect(false);
      throw ioe;
    }
    // An NT status failure leaves the pipe and the chain in place, since the chain already moved
    // in step with the controller.
    if (rpc.retval != 0 || rpc.validation == null)
      throw new SecurityProviderException(2, "Failed to validate " + resp.domain + "\\" +
        resp.username + ": NT status 0x" + Hexdump.toHexString(rpc.retval, 8));

    netlogon.NetrSamInfo3 sam = rpc.validation;
    byte[] key = sam.key;
    // A key of 16 zero bytes is copied out as it is. Any other key is AES-decrypted under
    // sessionKey and, for NTLM2, becomes HMAC-MD5(key, sessionNonce).
    if (!Arrays.equals(key, new byte[16])) {
      try {
        key = aes(Cipher.DECRYPT_MODE, key);
        if (ntlm2) {
          Mac hmac = Mac.getInstance("HmacMD5");
          hmac.init(new SecretKeySpec(key, "HmacMD5"));
          key = hmac.doFinal(resp.sessionNonce);
        }
      } catch (GeneralSecurityException gse) {
        throw new IOException("Failed to decrypt the user session key", gse);
      }
    }
    // The caller supplies userSessionKey with room for at least 16 bytes, and the result is
    // written into it.
    System.arraycopy(key, 0, userSessionKey, 0, 16);

    SID domainSid = new SID(sam.domain_sid, SID.SID_TYPE_DOMAIN, sam.domain, null, false);
    // Each SID maps to itself, so a containsKey with an equal SID tests membership. A SID that is
    // listed twice is kept once.
    HashMap groups = new HashMap();
    // The primary group and group_rids are relative to the account's domain, so they are joined to
    // domainSid.
    SID sid = new SID(domainSid, sam.primary_gid);
    groups.put(sid, sid);
    for (int i = 0; sam.group_rids != null && i < sam.group_rids.length; i++) {
      sid = new SID(domainSid, sam.group_rids[i]);
      groups.put(sid, sid);
    }
    for (int i = 0; sam.sids != null && i < sam.sids.length; i++) {
      if (sam.sids[i] != null) {
        // Extra SIDs are already complete SIDs, so they are used without a domain.
        sid = new SID(sam.sids[i], SID.SID_TYPE_USE_NONE, null, null, false);
        groups.put(sid, sid);
      }
    }
    acct.put("sAMAccountName", sam.account_name);
    acct.put("objectSid", new SID(domainSid, sam.rid));
    acct.put("tokenGroups", groups);
    if (log.level >= 4)
      log.println("Netlogon: validated " + sam.domain + "\\" + sam.account_name +
        " with " + groups.size() + " groups");
  }

  Map getDomainTrusts() throws IOException, SecurityProviderException {
    long now = System.currentTimeMillis();
    // A cached map is returned until it expires, even while no pipe is open.
    if (trusts != null && now < trustsExpiration)
      return trusts;
    if (handle == null)
      connect();
    netlogon.NetrDsrEnumerateDomainTrusts rpc = new netlogon.NetrDsrEnumerateDomainTrusts(
      "\\\\" + getProperty("authority.dns.name"), 0x3f);
    try {
      handle.sendrecv(rpc);
    } catch (IOException ioe) {
      // Only a transport failure drops the pipe; a nonzero retval below leaves it open.
      disconnect(false);
      throw ioe;
    }
    if (rpc.retval != 0)
      throw new IOException("DsrEnumerateDomainTrusts failed: 0x" +
        Hexdump.toHexString(rpc.retval, 8));
    HashMap map = new HashMap();
    for (int i = 0; i < rpc.trusts.count; i++) {
      netlogon.NetrDomainTrust t = rpc.trusts.array[i];
      Domain domain = new Domain();
      domain.put("domain.dns.name", t.dns_name);
      domain.put("domain.netbios.name", t.netbios_name);
      if (t.sid != null)
        domain.put("objectSid", new SID(t.sid, SID.SID_TYPE_DOMAIN, t.netbios_name, null, false));
      domain.put("objectGUID", t.guid);
      // Each trust can be stored under up to three keys: its upper-cased NetBIOS name, its
      // upper-cased DNS name, and "~" for the primary domain.
      if (t.netbios_name != null)
        map.put(t.netbios_name.toUpperCase(), domain);
      if (t.dns_name != null)
        map.put(t.dns_name.toUpperCase(), domain);
      if ((t.trust_flags & 0x8) != 0) // DS_DOMAIN_PRIMARY
        map.put("~", domain);
    }
    trusts = map;
    // The cache lifetime comes from domain.trust.cache.expiration in milliseconds, with 10 minutes
    // as the default.
    trustsExpiration = now +
      getPropertyAsLong("domain.trust.cache.expiration", DEFAULT_DOMAIN_TRUST_CACHE_EXPIRATION);
    return trusts;
  }

  /**
   * Closes the pipe and drops the secure channel; the next call reconnects. A hard disconnect
   * also forgets the resolved authorities, so they are looked up again.
   */
  void disconnect(boolean hard) {
    if (handle != null) {
      try {
        handle.close();
      } catch (IOException ioe) {
        if (log.level >= 3)
          log.println("Netlogon: " + name + ": close failed: " + ioe.getMessage());
      }
      handle = null;
    }
    // The key and seed are cleared even when no handle was open, so the next validate always
    // re-authenticates.
    sessionKey = null;
    seed = null;
    if (hard)
      remove("authority.dns.names");
  }
}
