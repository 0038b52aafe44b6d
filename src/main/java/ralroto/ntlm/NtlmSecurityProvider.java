/*
 * Runs the NTLMSSP handshake as either initiator or acceptor, and afterwards signs and seals
 * messages with the negotiated session key. initSecContext and acceptSecContext move the
 * per-instance state field through the Type1, Type2 and Type3 exchanges, narrowing the
 * "ntlmssp.flags" property to the bits both sides agree on. The acceptor checks the Type3 response
 * through a Netlogon connection, which is cached in a static map shared by all providers and
 * guarded by LOCK. The same connection supplies domain trusts, derived properties and the LSA
 * endpoint used to turn names into SIDs, whose results go into a shared cache. Handshake state can
 * be exported and imported, but only until wrap or unwrap has created the session security
 * objects.
 */
package ralroto.ntlm;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.Subject;

import jcifs.dcerpc.DcerpcHandle;
import jcifs.dcerpc.UnicodeString;
import jcifs.dcerpc.msrpc.LsaPolicyHandle;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SID;
import jcifs.smb.SmbException;
import jcifs.util.Encdec;
import jcifs.util.Hexdump;

import ralroto.dcerpc.msrpc.MsrpcLsarLookupNames;
import ralroto.dcerpc.msrpc.lsarpc;
import ralroto.io.ByteBuffer;
import ralroto.io.EncodingException;
import ralroto.security.Account;
import ralroto.security.Domain;
import ralroto.security.PasswordCredential;
import ralroto.security.Properties;
import ralroto.security.SecurityPrincipal;
import ralroto.security.SecurityProvider;
import ralroto.security.SecurityProviderException;
import ralroto.util.CacheMap;
import ralroto.util.LogStream;

public class NtlmSecurityProvider extends SecurityProvider {

/*
 * States 0-15 = initiator, 17-31 = acceptor
 */

  final static int ST_GROUND            =  0;
  /**
   * Each acceptor code equals the matching initiator phase plus 16, so state & 0xF gives the phase
   * (19 & 0xF = 3, complete). wrap and unwrap test state & 0xF0 == 16 to tell which role this
   * provider played.
   */
  final static int ST_INIT_TYPE1        =  1;
  final static int ST_ACCEPT_TYPE1      = 17;
  final static int ST_INIT_TYPE2        =  2;
  final static int ST_ACCEPT_TYPE3      = 18;
  final static int ST_INIT_COMPLETE     =  3;
  final static int ST_ACCEPT_COMPLETE   = 19;
  final static int ST_INIT_FAILED       =  4;
  final static int ST_ACCEPT_FAILED     = 20;

  final static int ST_DISPOSED  = 255;

  final static long MILLISECONDS_BETWEEN_1970_AND_1601 = 11644473600000L;
  final static long DEFAULT_PROPERTIES_CHANGED_EXPIRATION = 5000L; // 5 seconds

  /**
   * A cache whose evicted Netlogon values are disconnected, so an expired connection is closed
   * rather than just dropped.
   */
  static class NetlogonMap<K, V> extends CacheMap<K, V> {
    public NetlogonMap(long expiration, long period) {
      super("NtlmSecurityProvider: netlogonInstances", expiration, period);
    }
    protected void dispose(V val) {
      if (val instanceof Netlogon) {
        Netlogon nl = (Netlogon)val;
        nl.disconnect(false);
      }
    }
  }

  /**
   * The only properties copied into a new Netlogon, and the ones compared against a cached
   * instance to decide whether its connection must be rebuilt.
   */
  final static String NETLOGON_KEYS[] = {
    "bindstr",
    "service.acctname",
    "service.password",
    "dns.servers",
    "dns.site",
    "dns.records.path",
    "authority.dns.names.resolve",
    "localhost.netbios.name",
    "domain.trust.cache.expiration",
    "netlogon.useSecureChannel"
  };

  /**
   * Guards the static Netlogon map, the SID cache lookups and the static-initializer defaults,
   * which all provider instances share.
   */
  static Object LOCK = null;
  static String DEFAULT_LOCALHOST_NETBIOS_NAME = null;
  static String DEFAULT_LOCALHOST_DNS_NAME = null;
  /**
   * Created lazily by getNetlogonInstance and keyed by "BINDHOST/LOCALNAME" in upper case.
   */
  static NetlogonMap<String,Netlogon> netlogonInstances = null;
  /**
   * Shared by all providers and keyed by upper-case "NETBIOSDOMAIN\USER" names built in
   * translateNamesToSids.
   */
  static CacheMap<String,SID> sidCache = new
    CacheMap<String,SID>("NtlmSecurityProvider: sidCache", 3600L, 300L);
  /**
   * A wall-clock time in milliseconds before which getNetlogonInstance skips the property
   * comparison, which limits how often that check runs across every instance.
   */
  static long propertiesChangedExpiration = 0L;


  static {
    LOCK = new Object();
    // The NetBIOS default is the first DNS label, cut to 15 characters and upper-cased. For
    // example, "web01.example.com" becomes "WEB01", while the DNS default keeps the full host
    // name.
    synchronized (LOCK) {
      InetAddress laddr = null;
      String hostname = null;
      try {
        laddr = InetAddress.getLocalHost();
      } catch (UnknownHostException uhe) {}
      if (laddr != null) {
        int dot;
        hostname = laddr.getHostName();
        DEFAULT_LOCALHOST_DNS_NAME = hostname;
        if ((dot = hostname.indexOf('.')) > 0)
          hostname = hostname.substring(0, dot);
        if (hostname.length() > 15)
          hostname = hostname.substring(0, 15);
        hostname = hostname.toUpperCase();
      }
      // If the local host cannot be resolved, the name starts with "RALROTO_" and ends with two hex
      // digits from Math.random (00 to FE).
      if (hostname == null) {
        hostname = "RALROTO_";
        if (laddr != null) {
          byte[] addr = laddr.getAddress();
          hostname += (addr[addr.length-1] & 0xFF) + "_";
        }
        hostname += Hexdump.toHexString((int)(Math.random()*255D), 2);
      }
      DEFAULT_LOCALHOST_NETBIOS_NAME = hostname;
    }
  }

/*
 * Instance Parameters & Operational State
 */

  private PasswordCredential currentCredential = null;

  int state = ST_GROUND;

  /**
   * Kept from Type2 so the acceptor can build the response check and session nonce, then cleared
   * once the handshake completes.
   */
  byte[] serverChallenge = null;
  byte[] targetInformation = null;
  byte[] sessionKey = null;

  /**
   * Built lazily on the first wrap or unwrap. Once either exists, exportState refuses to run.
   */
  NtlmSessionSecurity sessionSecurityWrap = null;
  NtlmSessionSecurity sessionSecurityUnwrap = null;

  /**
   * Filled by Netlogon validation in authenticate and returned by getAccount. It stays null until
   * an acceptor handshake succeeds.
   */
  NtlmAccount account = null;

  LogStream log = LogStream.getInstance();


/*
 * Constructors
 */

  public NtlmSecurityProvider(Map properties) {
    super(properties);
    if (log.level >= 4)
      log.println("NtlmSecurityProvider(" +
        properties.get("service.acctname") + ")");
  }
  /**
   * Copies only the listed keys from the given map, so the new provider sees just that subset.
   */
  public NtlmSecurityProvider(Map properties, String[] keys) {
    this(Properties.getFilteredProperties(properties, keys));
  }


  /**
   * Stored properties take priority. Otherwise a few derived names are computed, and most of these
   * are written back with put so later calls skip the work. Any name that is neither stored nor
   * derived returns def.
   */
  public Object getProperty(String name, Object def)
        throws SecurityProviderException {
    Object ret = super.getProperty(name, null);
    if (ret != null)
      return ret;
    if (name.equals("domain.netbios.name") || name.equals("domain.dns.name")) {
      try {
        ret = getDomain(null, null).get(name);
      } catch (SecurityProviderException spe) {
        throw new SecurityProviderException(0,
          "Failed to retrieve property: " + name, spe);
      }
    } else if (name.equals("localhost.dns.name")) {
      ret = DEFAULT_LOCALHOST_DNS_NAME;
    } else if (name.equals("localhost.netbios.name")) {
      // A service account such as "WEB01$" yields "WEB01". The name is used only when its first
      // '$' is its last character, so "A$B$" falls back to the host default.
      ret = getProperty("service.acctname", null);
      if (ret != null) {
        String s = new SecurityPrincipal((String)ret).getUsername();
        ret = null;
        int n = s.length();
        if (n > 1 && s.indexOf('$') == n-1) {
          ret = s.substring(0, n-1);
          put(name, ret);
        }
      }
      if (ret == null)
        ret = DEFAULT_LOCALHOST_NETBIOS_NAME;
    } else if (name.equals("ntlmssp.flags")) {
      // The base bits are always set. Confidentiality and integrity masks are added when their
      // property is absent or reads true, 1 or yes, and the result is stored as an 8-digit hex
      // string.
      int flags = 0xA2880287;
      String p;
      p = (String)get("flags.confidentiality");
      if (p == null || "true".equalsIgnoreCase(p) || "1".equals(p) ||
          "yes".equalsIgnoreCase(p))
        flags |= 0x40008030;
      p = (String)get("flags.integrity");
      if (p == null || "true".equalsIgnoreCase(p) || "1".equals(p) ||
          "yes".equalsIgnoreCase(p))
        flags |= 0x40008010;
      ret = "0x" + Hexdump.toHexString(flags, 8);
      put(name, ret);
    } else if (name.equals("authority.dns.name")) {
      // Answered by the shared Netlogon instance, so LOCK is held as every other caller of
      // getNetlogonInstance does.
      synchronized (LOCK) {
        ret = getNetlogonInstance().getProperty(name);
        put(name, ret);
      }
    }
    if (ret == null)
      return def;
    return ret;
  }

/*
 * Return flag
 */

  public boolean getFlag(String name) throws SecurityProviderException {
    // Returns true only when every bit of the mask is set in the current flags. Unknown names
    // produce mask 0 and always return false.
    int flags = 0;
    if (name.equals("confidentiality"))
      flags = 0x00080030;
    else if (name.equals("integrity") || name.equals("sequenceDetection"))
      flags = 0x00080010;
    if (flags != 0) {
      int current = (int)getPropertyAsLong("ntlmssp.flags", 0L);
      if ((current & flags) == flags)
        return true;
    }
    return false;
  }

/*
 * Set specified flag
 */

  public void setFlag(String name, boolean value)
        throws SecurityProviderException {
    // Updates the hex "ntlmssp.flags" property in place. A name matching neither branch leaves
    // flags at 0, and nothing is written.
    int current = (int)getPropertyAsLong("ntlmssp.flags", 0L);
    int flags = 0;
    if (value) {
      if (name.equals("confidentiality"))
        flags |= 0x40080030;
      else if (name.equals("integrity"))
        flags |= 0x40080010;
      current |= flags;
    } else {
      if (name.equals("confidentiality"))
        flags |= 0x00000020;
      else if (name.equals("integrity"))
        flags |= 0x40080030;
      current &= ~flags;
    }
    if (flags != 0)
      put("ntlmssp.flags", "0x" + Hexdump.toHexString(current, 8));
  }

/*
 * ByteBuffer transport encode/decode utility methods
 */

  protected void encodeObject(ByteBuffer bb, Object obj)
        throws EncodingException {
    // Writes tag 10, the entry count, then each key and value. A value that is the same object as
    // its key is written as DUPLICATE_REFERENCE so decodeObject can restore the shared reference.
    if (obj instanceof NtlmAccount) {
      NtlmAccount acct = (NtlmAccount)obj;
      Object key, val;
      bb.encodeUint16le(10);
      bb.encodeUint16le(acct.size());
      for (Iterator iter = acct.keySet().iterator(); iter.hasNext();) {
        key = iter.next();
        val = acct.get(key);
        if (key == val)
          val = DUPLICATE_REFERENCE;
        encodeObject(bb, key);
        encodeObject(bb, val);
      }
      return;
    }
    super.encodeObject(bb, obj);
  }

  protected Object decodeObject(ByteBuffer bb) throws EncodingException {
    Object key;
    Object val;
    // The start index is remembered so that when the tag is not 10 the buffer is rewound, and the
    // superclass reads the tag itself.
    int start = bb.getIndex();
    int type = bb.decodeUint16le();
    int len;
    if (type == 10) {
      len = bb.decodeUint16le();
      NtlmAccount acct = new NtlmAccount(this);
      for (int i = 0; i < len; i++) {
        key = decodeObject(bb);
        val = decodeObject(bb);
        if (val == DUPLICATE_REFERENCE)
          val = key;
        acct.put(key, val);
      }
      return acct;
    }
    bb.setIndex(start);
    return super.decodeObject(bb);
  }


/*
 * Export and import state.
 */

  public Object exportState() throws SecurityProviderException {
    // Session security objects hold derived key state that this format does not carry, so export
    // is refused once they exist.
    if (sessionSecurityWrap != null || sessionSecurityUnwrap != null)
      throw new SecurityProviderException(0,
        "Provider state cannot be exported after session security " +
        "has been initialized.");
    try {
      ByteBuffer bb = new ByteBuffer();
      // Layout: 4-byte flags, 2-byte state, 2 zero bytes, then the encoded objects. importState
      // must read the fields in exactly this order.
      bb.encodeUint32le(
        (int)getPropertyAsLong("ntlmssp.flags", 0L));
      bb.encodeUint16le(state);
      bb.encodeUint16le(0);
      encodeObject(bb, serverChallenge);
      encodeObject(bb, targetInformation);
      encodeObject(bb, sessionKey);
      encodeObject(bb, identity);
      encodeObject(bb, account);
      encodeObject(bb, getProperty("ntlmssp.workstation.name", null));
      encodeObject(bb, getProperty("anonymous", null));
      return bb.getBuffer();
    } catch (EncodingException ee) {
      throw new SecurityProviderException(0, "Failed to export state", ee);
    }
  }
  public void importState(Object ostate) throws SecurityProviderException {
    // Throws on a null or empty array. Any other argument is cast to byte[], so a non-array object
    // makes the cast fail.
    if (ostate == null || ((byte[])ostate).length <= 0)
      throw new SecurityProviderException(0, "Failed to import state");
    try {
      byte[] bytes = (byte[])ostate;
      ByteBuffer bb = new ByteBuffer(bytes, 0, bytes.length);
      put("ntlmssp.flags", "0x" + Hexdump.toHexString(bb.decodeUint32le(), 8));
      state = bb.decodeUint16le();
      // The completion flag is rebuilt from the phase nibble, so an imported ST_ACCEPT_COMPLETE
      // (19, nibble 3) reports complete.
      isComplete = (state & 0xf) >= 0x03;
      // Skips the 2 zero bytes that exportState writes after the state.
      bb.decodeUint16le();
      serverChallenge = (byte[])decodeObject(bb);
      targetInformation = (byte[])decodeObject(bb);
      sessionKey = (byte[])decodeObject(bb);
      identity = (String)decodeObject(bb);
      account = (NtlmAccount)decodeObject(bb);
      String workstationName = (String)decodeObject(bb);
      if (workstationName != null)
        put("ntlmssp.workstation.name", workstationName);
      String anonymous = (String)decodeObject(bb);
      if (anonymous != null)
        put("anonymous", anonymous);
    } catch (EncodingException ee) {
      throw new SecurityProviderException(0, "Failed to import state", ee);
    }
  }


/*
 *  Server-side, build target information AVL
 */

  static class NtlmsspListElem {
    int type;
    String name;
    NtlmsspListElem next;
    NtlmsspListElem(int type, String name, NtlmsspListElem next) {
      this.type = type;
      this.name = name;
      this.next = next;
    }
    byte[] toByteArray(int off) throws UnsupportedEncodingException {
      byte[] data;
      byte[] ret;
      // The last element sizes the whole array as off+4 and writes an empty type-0 entry. For
      // example, a first name "AB" (4 bytes) puts its header at 0, its data at 4 to 7, and the
      // next element at offset 8.
      if (next == null) {
        type = 0;
        data = new byte[0];
        ret = new byte[off+4];
      } else {
        data = name.getBytes("UnicodeLittleUnmarked");
        ret = next.toByteArray(off+4+data.length);
      }
      Encdec.enc_uint16le((short)type, ret, off);
      Encdec.enc_uint16le((short)data.length, ret, off+2);
      System.arraycopy(data, 0, ret, off+4, data.length);
      return ret;
    }
  }
  /**
   * Built once and cached until the handshake completes or the provider is disposed. The list
   * holds the domain NetBIOS name, host NetBIOS name, domain DNS name and host DNS name, with
   * types 2, 1, 4 and 3, followed by the terminator.
   */
  protected byte[] getTargetInformation() throws SecurityProviderException {
    NtlmsspListElem avList;
    if (targetInformation == null || targetInformation.length == 0) {
      avList = new NtlmsspListElem(2, (String)getProperty("domain.netbios.name"),
        new NtlmsspListElem(1, (String)getProperty("localhost.netbios.name"),
        new NtlmsspListElem(4, (String)getProperty("domain.dns.name"),
        new NtlmsspListElem(3, (String)getProperty("localhost.dns.name"),
        new NtlmsspListElem(0, "", null)))));
      try {
        targetInformation = avList.toByteArray(0);
      } catch (UnsupportedEncodingException uee) {
        throw new SecurityProviderException(0, uee.getMessage());
      }
    }
    return targetInformation;
  }


/*
 * Return a credential compatible with the specified class if one exists
 * as a Subject private credential if a Subject is associated with the
 * current execution context.
 */

  Object getCurrentCredential(Class cl) {
    // An instance-level credential wins. Otherwise the first private credential of the requested
    // class in the current access-control context's Subject is returned, or null if there is none.
    if (cl.isInstance(currentCredential))
      return currentCredential;
    Subject subject = Subject.getSubject(AccessController.getContext());
    if (subject != null) {
      Iterator iter = subject.getPrivateCredentials(cl).iterator();
      if (iter.hasNext())
        return iter.next();
    }
    return null;
  }


/*
 * Return target domain for the service by looking up the account
 */

  String getDefaultServiceDomain() throws SecurityProviderException {
    // Reads the raw property rather than calling getProperty, so no Netlogon lookup is triggered.
    // A blank value falls back to the domain part of "service.acctname".
    String domain = (String)get("domain.dns.name");
    if (domain == null || domain.trim().length() == 0) {
      domain = null;
      String acctname = (String)get("service.acctname");
      if (acctname != null)
        domain = new SecurityPrincipal(acctname).getDomain();
    }
    return domain;
  }



/*
 * Initiate and accept security context establishment
 */

  public byte[] initSecContext(byte[] token, int off, int len)
        throws SecurityProviderException {
    // The working copy of the flags is written back to the property only after the switch
    // succeeds.
    int flags = (int)getPropertyAsLong("ntlmssp.flags", 0L);
    String domainName = null;
    // A non-zero offset copies the token into a fresh array so the message parsers can read it
    // from index 0.
    if (off != 0) {
      byte[] tmp = new byte[len];
      System.arraycopy(token, off, tmp, 0, len);
      token = tmp;
    }
    try {
      LOOP:
      for (;;) {
        switch (state) {
          case ST_GROUND:
            state = ST_INIT_TYPE1;
            /* falls through */
          case ST_INIT_TYPE1: {
            // The Type1 domain comes from configuration first, and from the caller's password
            // credential only if no configured domain exists.
            domainName = getDefaultServiceDomain();
            if (domainName == null) {
              PasswordCredential cred = (PasswordCredential)
                getCurrentCredential(PasswordCredential.class);
              if (cred == null)
                throw new SecurityProviderException(0,
                  "Failed to acquire credentials for authentication");
              domainName = cred.getSecurityPrincipal().getDomain();
            }
            Type1Message msg1 = new Type1Message(flags,
              domainName, (String)getProperty("localhost.netbios.name"));
            token = msg1.toByteArray();
            state = ST_INIT_TYPE2;
            break LOOP;
          }
          case ST_INIT_TYPE2: {
            Type2Message msg2 = new Type2Message(token);
            serverChallenge = msg2.getChallenge();
            // Keeps only the bits the server also offered. The narrowed set drives both the Type3
            // message and the session-key check.
            flags &= msg2.getFlags();
            PasswordCredential cred = (PasswordCredential)
              getCurrentCredential(PasswordCredential.class);
            if (cred == null)
              throw new SecurityProviderException(0,
                "Failed to acquire credentials for authentication");
            String name = cred.getSecurityPrincipal().getName();
            SecurityPrincipal p = cred.getSecurityPrincipal();
            // domainName is a local that is still null on this call, so a domain is sent only when
            // the principal name contains a backslash. Otherwise an empty string goes to Type3.
            if (name.indexOf('\\') >= 0) {
              domainName = p.getDomain();
              name = p.getUsername();
            }
            char[] passwordChars = cred.getPassword();
            if (passwordChars == null)
              throw new SecurityProviderException(2,
                "A password is required");
            Type3Message msg3 = new Type3Message(msg2,
              new String(passwordChars), (domainName != null) ? domainName : "",
              name, (String)getProperty("localhost.netbios.name"), flags);
            token = msg3.toByteArray();
            // These two bits together mean the handshake must produce a session key, and a missing
            // key is treated as an error.
            if ((flags & 0x00080000) != 0 && (flags & 0x00000010) != 0) {
              sessionKey = msg3.getMasterKey();
              if (sessionKey == null)
                throw new SecurityProviderException(0,
                  "Cannot perform signing or sealing if an NTLMSSP " +
                  "sessionKey is not established");
              if (log.level >= 4)
                log.println("NtlmSecurityProvider: NTLM2 Session Security " +
                  "key negotiated successfully");
            } else {
              if (log.level >= 6)
                log.println("NtlmSecurityProvider: NTLM2 Session Security " +
                  "was not negotiated");
            }
            if (log.level >= 4) {
              // An NT response longer than 24 bytes is logged as NTLMv2, and anything else as
              // NTLMv1.
              if (msg3.getNTResponse().length > 24)
                log.println("NtlmSecurityProvider: Initiator negotiated NTLMv2");
              else
                log.println("NtlmSecurityProvider: Initiator negotiated NTLMv1");
            }
            identity = name;
            serverChallenge = null;
            targetInformation = null;
            isComplete = true;
            state = ST_INIT_COMPLETE;
            break LOOP;
          }
          // A further call after completion moves the provider to the failed state and throws.
          case ST_INIT_COMPLETE: {
            state = ST_INIT_FAILED;
            throw new SecurityProviderException(2,
              "Authentication failed");
          }
          // The IOException is caught below, which sets the initiator failed state and rethrows it
          // wrapped.
          default: throw new IOException("Invalid state");
        }
      }
      put("ntlmssp.flags", "0x" + Hexdump.toHexString(flags, 8));
    } catch (IOException ioe) {
      state = ST_INIT_FAILED;
      throw new SecurityProviderException(0, ioe.getMessage(), ioe);
    }
    return token;
  }

  public byte[] acceptSecContext(byte[] token, int off, int len)
        throws SecurityProviderException {
    int flags = (int)getPropertyAsLong("ntlmssp.flags", 0L);
    if (off != 0) {
      byte[] tmp = new byte[len];
      System.arraycopy(token, off, tmp, 0, len);
      token = tmp;
    }
    try {
      LOOP:
      for (;;) {
        switch (state) {
          case ST_GROUND:
            state = ST_ACCEPT_TYPE1;
            /* falls through */
          case ST_ACCEPT_TYPE1: {
            // The acceptor keeps only the flags the client requested. The client's domain and
            // workstation names are stored when non-blank.
            Type1Message msg1 = new Type1Message(token);
            flags &= msg1.getFlags();
            String domainName = msg1.getSuppliedDomain();
            if (domainName != null) {
              domainName = domainName.trim();
              if (domainName.length() > 0)
                put("ntlmssp.domain.name", domainName);
            }
            String workstationName = msg1.getSuppliedWorkstation();
            if (workstationName != null) {
              workstationName = workstationName.trim();
              if (workstationName.length() > 0)
                put("ntlmssp.workstation.name", workstationName);
            }
            // A new random 8-byte challenge is generated for every Type1 received.
            SecureRandom random = new SecureRandom();
            serverChallenge = new byte[8];
            random.nextBytes(serverChallenge);
            String netbiosDomain = (String)getProperty("domain.netbios.name");
            // When 0x00080000 was negotiated, 0x00800000 is added, which makes target information
            // go into Type2. Otherwise 0xFDFFFFFF clears bit 0x02000000.
            if ((flags & 0x00080000) != 0)
              flags |= 0x00800000;
            else
              flags &= 0xFDFFFFFF;
            Type2Message msg2 = new Type2Message(flags, serverChallenge,
              netbiosDomain);
            if ((flags & 0x00800000) == 0)
              msg2.setTargetInformation(null);
            else
              msg2.setTargetInformation(getTargetInformation());
            token = msg2.toByteArray();
            state = ST_ACCEPT_TYPE3;
            break LOOP;
          }
          case ST_ACCEPT_TYPE3: {
            Type3Message msg3 = new Type3Message(token);
            flags &= msg3.getFlags();
            String workstationName = msg3.getWorkstation();
            if (workstationName != null) {
              workstationName = workstationName.trim();
              if (workstationName.length() > 0)
                put("ntlmssp.workstation.name", workstationName);
            }
            token = null;
            if (log.level >= 4)
              log.println("NtlmSecurityProvider: Negotiated NTLMSSP " +
                          "flags: 0x" + Hexdump.toHexString(flags, 8));
            // The nonce is the 8-byte server challenge followed by the first 8 bytes of the LM
            // response. An LM response shorter than 8 bytes leaves the second half as zeros.
            byte[] sessionNonce = new byte[16];
            System.arraycopy(serverChallenge, 0, sessionNonce, 0, 8);
            byte[] lmResponse = msg3.getLMResponse();
            int ln = lmResponse.length < 8 ? 0 : 8;
            System.arraycopy(lmResponse, 0, sessionNonce, 8, ln);
            // Failed is set before validation, so any exception thrown from here on leaves the
            // provider failed rather than still waiting for Type3.
            state = ST_ACCEPT_FAILED;
            String acctname = msg3.getUser();
            if (acctname != null)
              acctname = acctname.trim();
            if (acctname == null || acctname.length() == 0)
              throw new SecurityProviderException(1, "Invalid account name");
            if (log.level >= 4)
              log.println("NtlmSecurityProvider: NTLMSSP principal: domain=" +
                          msg3.getDomain() + " username=" + acctname);
            NtlmResponse ntlmResponse = new NtlmResponse(
              msg3.getDomain(), acctname,
              serverChallenge, sessionNonce, targetInformation,
              msg3.getLMResponse(), msg3.getNTResponse(), flags);
            // Validation through Netlogon fills ntlmResponse.sessionKey and the account field, and
            // throws if the credentials are rejected.
            authenticate(ntlmResponse);
            if ((flags & 0x00080000) != 0 && (flags & 0x00000010) != 0) {
              if (log.level >= 5)
                log.println("NtlmSecurityProvider: Generating NTLM2 Session Security keys");
              sessionKey = ntlmResponse.sessionKey;
              if (sessionKey == null)
                throw new SecurityProviderException(0,
                  "Cannot perform signing or sealing if an NTLMSSP " +
                  "sessionKey is not established");
              // With key exchange negotiated, the client sent an RC4-encrypted key. It is
              // decrypted with the user session key, and the decrypted 16 bytes replace
              // sessionKey.
              if ((flags & 0x40000000) != 0) {
                byte[] exchangedKey = msg3.getSessionKey();
                byte[] masterKey = new byte[16];
                if (log.level >= 5)
                  log.println("NtlmSecurityProvider: Decrypting Key Exchange session key");
                try {
                  Cipher rc4 = Cipher.getInstance("RC4");
                  rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, "RC4"));
                  rc4.update(exchangedKey, 0, 16, masterKey, 0);
                } catch (GeneralSecurityException gse) {
                  throw new SecurityProviderException(0, "Failed to decrypt exchange key", gse);
                }
                sessionKey = masterKey;
              }
              if (log.level >= 4)
                log.println("NtlmSecurityProvider: NTLM2 Session Security key negotiated successfully");
            } else {
              if (log.level >= 5)
                log.println("NtlmSecurityProvider: NTLM2 Session Security was not negotiated");
            }
            if (log.level >= 4) {
              if (msg3.getNTResponse().length > 24)
                log.println("NtlmSecurityProvider: Acceptor negotiated NTLMv2");
              else
                log.println("NtlmSecurityProvider: Acceptor negotiated NTLMv1");
            }
            // Form 0, or form 4 with a name already containing '@', keeps the name the client
            // sent. Other forms rebuild it from the Type3 domain and the validated account's
            // sAMAccountName.
            int canonicalForm = (int)
              getPropertyAsLong("account.canonicalForm", 0L);
            if (canonicalForm == 0 || (canonicalForm == 4 &&
                acctname.indexOf('@') >= 0))
              identity = acctname;
            else
              identity = canonicalizeAccountName(
                msg3.getDomain(), (String)account.getProperty("sAMAccountName"),
                canonicalForm);
            serverChallenge = null;
            targetInformation = null;
            isComplete = true;
            state = ST_ACCEPT_COMPLETE;
            break LOOP;
          }
          default:
            throw new IOException("Invalid state");
        }
      }
      // Unlike the initiator, this catch does not change state, so an IOException during Type1 or
      // Type3 parsing leaves the state as it was.
      put("ntlmssp.flags", "0x" + Hexdump.toHexString(flags, 8));
    } catch (IOException ioe) {
      if (log.level >= 1)
        ioe.printStackTrace(log);
      throw new SecurityProviderException(0, ioe.getMessage(), ioe);
    }
    return token;
  }


/*
 * Checks to see if the negotiation is complete.
 */

  public boolean isComplete() {
    // An "anonymous" property that is true, or an error while reading it, is handled first. Only
    // otherwise does the handshake flag decide.
    try {
      if (getPropertyAsBoolean("anonymous", false))
        return true;
    } catch (SecurityProviderException spe) {}
    return isComplete;
  }


/*
 * Translate names between netbios and dns styles.
 */

  String canonicalizeDomainName(String dname, int canonicalForm)
        throws SecurityProviderException {
    // Looks up the domain through the Netlogon trust map. Only forms 3 (NetBIOS) and 4 (DNS) have
    // an answer.
    Domain domain = getDomain(dname, null);
    if (canonicalForm == 3) {
      return (String)domain.get("domain.netbios.name");
    } else if (canonicalForm == 4) {
      return (String)domain.get("domain.dns.name");
    }
    throw new SecurityProviderException(0,
      "Unsupported domain name canonical form: " + canonicalForm);
  }

  String canonicalizeAccountName(String dname, String uname, int canonicalForm)
        throws SecurityProviderException {
    SecurityPrincipal securityPrincipal =
      new SecurityPrincipal(dname, uname);
    if (canonicalForm == 0) {
      return securityPrincipal.getName();
    } else if (canonicalForm == 1) {
      throw new SecurityProviderException(0,
        "DN account name canonicalization currently not supported");
    } else if (canonicalForm == 2) {
      return securityPrincipal.getUsername();
    } else if (canonicalForm == 3) {
      dname = canonicalizeDomainName(securityPrincipal.getDomain(), 3);
      return dname + '\\' + securityPrincipal.getUsername();
    } else if (canonicalForm == 4) {
      dname = canonicalizeDomainName(securityPrincipal.getDomain(), 4);
      return securityPrincipal.getUsername() + '@' + dname;
    }
    throw new SecurityProviderException(0,
      "Unsupported account name canonical form: " + canonicalForm);
  }

/*
 * Test if the values of the specified keys in this provider differ
 * from those in props.
 */

  boolean isPropertiesChanged(Map props, String[] keys)
        throws SecurityProviderException {
    // A key counts as changed if it exists on only one side, or if both hold values that are not
    // equal. DEFAULT_PROPERTY serves as the marker for a key missing from this provider.
    int ki;
    String key;
    Object val;
    for (ki = 0; ki < keys.length; ki++) {
      key = keys[ki];
      val = getProperty(key, DEFAULT_PROPERTY);
      if (props.containsKey(key) != (val != DEFAULT_PROPERTY))
        return true;
      if (props.containsKey(key) && !props.get(key).equals(val))
        return true;
    }
    return false;
  }


/*
 * Return a Netlogon instance if one with matching properties can
 * be found. Otherwise, create a new one, cache and then return it.
 */

  Netlogon getNetlogonInstance() throws SecurityProviderException {
    // Not synchronized itself. Each shown caller holds LOCK around it because the map and the
    // expiry timestamp are static.
    String bname, lname, nlname;
    Netlogon nl;
    Map netlogonProperties;
    if (netlogonInstances == null) {
      netlogonInstances =
        new NetlogonMap<String,Netlogon>(7200L, 1800L);
    }
    bname = (String)getProperty("bindstr.host");
    lname = (String)getProperty("localhost.netbios.name");
    // For example, bind host "dc1.example.com" and local name "WEB01" give the key
    // "DC1.EXAMPLE.COM/WEB01", so providers with the same pair share one connection.
    nlname = (bname + '/' + lname).toUpperCase();
    nl = netlogonInstances.get(nlname);
    if (propertiesChangedExpiration < System.currentTimeMillis()) {
      // A cached instance whose NETLOGON_KEYS differ from this provider's is disconnected and
      // replaced.
      if (nl != null && isPropertiesChanged(nl, NETLOGON_KEYS)) {
        if (log.level >= 3)
          log.println("NtlmSecurityProvider: NETLOGON properties " +
            "appear to have changed - rebuilding connection");
        nl.disconnect(false);
        nl = null;
      }
      // Sets the next check time, by default 5000 ms from now, so comparisons are skipped until
      // then.
      propertiesChangedExpiration = System.currentTimeMillis() +
        getPropertyAsLong("propertiesChanged.expiration",
        DEFAULT_PROPERTIES_CHANGED_EXPIRATION);
    }
    if (nl == null) {
      netlogonProperties = Properties.getFilteredProperties(this, NETLOGON_KEYS);
      nl = new Netlogon(nlname, netlogonProperties);
      netlogonInstances.put(nlname, nl);
    }
    return nl;
  }


/*
 * Perform NTLM authentication if the credential object references a valid
 * principal and (for user passwords) valid credentials.
 */

  public void authenticate(Object credential) throws SecurityProviderException {
    // Server side: a ready NTLM response is checked directly against Netlogon under LOCK. A
    // successful check stores the resulting session key and account.
    if (credential instanceof NtlmResponse) {
      synchronized (LOCK) {
        NtlmResponse resp = (NtlmResponse)credential;
        if (resp.username == null || resp.username.trim().length() == 0)
          throw new SecurityProviderException(1,
            "A username was not supplied");
        try {
          byte[] userSessionKey = new byte[16];
          NtlmAccount acct = new NtlmAccount(this);
          getNetlogonInstance().validate(resp, userSessionKey, acct);
          resp.sessionKey = userSessionKey;
          account = acct;
        } catch (IOException ioe) {
          if (log.level >= 1)
            ioe.printStackTrace(log);
          throw new SecurityProviderException(0, "NETLOGON failure", ioe);
        }
      }
    } else if (credential instanceof PasswordCredential) {
      // Client credentials are checked by running both ends in-process. A new initiator built from
      // this provider's properties exchanges tokens with this provider as acceptor until it
      // completes.
      NtlmSecurityProvider initiator = new NtlmSecurityProvider(this);
      initiator.currentCredential = (PasswordCredential)credential;
      byte[] token = new byte[0];
      try {
        // Round one turns an empty token into Type1 and then Type2. Round two produces Type3,
        // which the acceptor validates before returning null.
        while (!isComplete()) {
          token = initiator.initSecContext(token, 0, token.length);
          token = acceptSecContext(token, 0, token.length);
        }
      } finally {
        initiator.dispose();
        // Wipes the last token, which may still hold a response if the exchange ended with an
        // exception.
        if (token != null)
          for (int i = 0; i < token.length; i++)
            token[i] = 0;
      }
    } else {
      throw new SecurityProviderException(0, "Unsupported credential type");
    }
  }


/*
 * Clear all state, invalidating and disposing of all on-going security
 * operations.
 */

  public void dispose() throws SecurityProviderException {
    // Moves to a state that neither handshake method accepts, so later calls throw "Invalid
    // state".
    state = ST_DISPOSED;
    serverChallenge = null;
    targetInformation = null;
    sessionKey = null;
    if (currentCredential != null) {
      currentCredential.destroy();
      currentCredential = null;
    }
    sessionSecurityWrap = null;
    sessionSecurityUnwrap = null;
  }


/*
 * Return NTLM2 session security for the established sessionKey if
 * signing was negotiated.
 */

  NtlmSessionSecurity getSessionSecurity(boolean isClientToServer)
        throws SecurityProviderException {
    // Requires both a session key and the two negotiated bits. Sealing and key exchange are each
    // enabled only when their own flag bit is set.
    if (sessionKey != null) {
      int flags = (int)getPropertyAsLong("ntlmssp.flags", 0L);
      if ((flags & 0x00080000) != 0 && (flags & 0x00000010) != 0) {
        boolean doSealing = (flags&0x00000020) != 0;
        boolean doKeyExch = (flags&0x40000000) != 0;
        return new NtlmSessionSecurity(this,
          isClientToServer, doSealing, doKeyExch);
      }
    }
    throw new SecurityProviderException(0, "Session security is not available");
  }


/*
 * Wrap/unwrap and sign/seal using the NTLM2 session security keys if
 * they were negotiated during credential negotiation. The direction is
 * selected based on whether this provider is the acceptor or initiator.
 */

  public void wrap(ByteBuffer outgoing)
        throws SecurityProviderException {
    // The initiator wraps in the client-to-server direction and the acceptor in the other
    // direction. The object is created once and reused for every later message.
    if (sessionSecurityWrap == null) {
      sessionSecurityWrap =
        getSessionSecurity((state & 0xF0) != 16);
    }
    sessionSecurityWrap.wrap(outgoing);
  }

  public void unwrap(ByteBuffer incoming)
        throws SecurityProviderException {
    // Reverses the direction rule used by wrap, so each side unwraps what its peer wrapped.
    if (sessionSecurityUnwrap == null) {
      sessionSecurityUnwrap =
        getSessionSecurity((state & 0xF0) == 16);
    }
    sessionSecurityUnwrap.unwrap(incoming);
  }


  private final static String _DOMAIN_ATTRS[] = new String[] {
    "domain.dns.name", "domain.netbios.name", "objectSid", "objectGUID"
  };
  private final static String _ACCOUNT_ATTRS[] = new String[] {
    "sAMAccountName", "objectSid"
  };

  // Return true if every element of subset is also in a
  private boolean isSubsetOf(String[] a, String[] subset) {
    int ai, si;
    for (si = 0; si < subset.length; si++) {
      for (ai = 0; ai < a.length; ai++) {
        if (subset[si].equals(a[ai])) break;
      }
      if (ai == a.length) return false;
    }
    return true;
  }

  /**
   * Returns an entry from the Netlogon trust map. A null name looks up the entry stored under "~",
   * and every name is upper-cased before the lookup.
   */
  public Domain getDomain(String dname, String[] attrs)
        throws SecurityProviderException {
    Netlogon netlogon;
    Map domains;
    Domain ret;
    if (attrs != null && !isSubsetOf(_DOMAIN_ATTRS, attrs))
      throw new SecurityProviderException(0,
        "Currently not supported, attrs must be null or default set");
    synchronized(LOCK) {
      netlogon = null;
      domains = null;
      try {
        netlogon = getNetlogonInstance();
        domains = netlogon.getDomainTrusts();
      } catch (IOException ioe) {
        if (log.level >= 1)
          ioe.printStackTrace(log);
        throw new SecurityProviderException(0,
         "Failed to retrieve NETLOGON domain trusts information.", ioe);
      }
      if (dname == null)
        dname = "~";
      dname = dname.toUpperCase();
      ret = (Domain)domains.get(dname);
      if (ret == null)
        throw new SecurityProviderException(4,
          "Domain not found: " + dname);
    }
    return ret;
  }


/*
 * Return the account used for authentication.
 */

  public Account getAccount(String acctname, String[] attrs)
        throws SecurityProviderException {
    // Only the account from the last successful acceptor validation can be returned. It is null
    // until one has happened.
    if (acctname != null)
      throw new SecurityProviderException(0,
        "Currently not implemented, acctname must be null");
    if (attrs != null && !isSubsetOf(_ACCOUNT_ATTRS, attrs))
      throw new SecurityProviderException(0,
        "Currently not supported, attrs must be null or default set");
    return account;
  }


/*
 * Given a set of names, cache query them and lookup SIDs not already cached.
 */

  void translateNamesToSids(String[] names, SID[] sids)
        throws SecurityProviderException {
    // Cache hits are placed straight into sids. A name that cannot be canonicalized is skipped,
    // which leaves its slot as it was.
    int i, cacheCount = 0;
    String nbtName = (String)getProperty("domain.netbios.name");
    synchronized (LOCK) {
      for (i = 0; i < names.length; i++) {
        try {
          String cname = canonicalizeAccountName(null, names[i], 3).toUpperCase();
          sids[i] = sidCache.get(cname);
          if (sids[i] != null)
            cacheCount++;
        } catch (SecurityProviderException spe) {}
      }
    }
    if (cacheCount == names.length)
      return;
    Exception e = null;
    int retry = 2;
    // Two attempts in total. After an IOException the Netlogon connection is disconnected so the
    // next attempt gets a rebuilt one, and the last exception is reported if both fail.
    while (retry-- > 0) {
      synchronized (LOCK) {
        Netlogon nl = getNetlogonInstance();
        String authority = (String)nl.getProperty("authority.dns.name");
        if (log.level >= 4)
          log.println("translateNamesToSids: Translating names to SIDs with " + authority);
        try {
          // The lookup runs as the configured service account over the lsarpc named pipe on the
          // authority returned by Netlogon.
          String endpoint = "ncacn_np:" + authority + "[\\PIPE\\lsarpc]";
          NtlmPasswordAuthentication serviceAuth = new NtlmPasswordAuthentication(
            null, (String)getProperty("service.acctname"),
            (String)getProperty("service.password"));
          DcerpcHandle lhandle = null;
          LsaPolicyHandle phandle = null;
          UnicodeString[] unames = new UnicodeString[names.length];
          for (i = 0; i < names.length; i++)
            unames[i] = new UnicodeString(names[i], false);
          try {
            lhandle = DcerpcHandle.getHandle(endpoint, serviceAuth);
            phandle = new LsaPolicyHandle(lhandle, null, 0x02000000);
            MsrpcLsarLookupNames rpc = new MsrpcLsarLookupNames(phandle, unames);
            lhandle.sendrecv(rpc);
            // On this status the method logs the first name and returns without changing sids or
            // the cache.
            if (rpc.retval == 0xC0000073) {
              if (log.level >= 2)
                log.println("translateNamesToSids: Failed to resolve name: " + names[0]);
              return;
            }
            // Only 0 and 0x107 proceed to per-name results. Any other status becomes an
            // SmbException, which the retry loop catches as an IOException.
            if (rpc.retval != 0 && rpc.retval != 0x107)
              throw new SmbException(rpc.retval, false);
            SID[] domain_sids = new SID[rpc.referenced_domains.count];
            for (i = 0; i < domain_sids.length; i++)
              domain_sids[i] = new SID(rpc.referenced_domains.domains[i].sid,
                3, null, null, false);
            // Each translated entry overwrites sids[i], including slots already filled from the
            // cache. A domain index outside the referenced-domain list marks the name unresolved.
            for (i = 0; i < rpc.translated_sids.count; i++) {
              lsarpc.LsarTranslatedSid tsid = rpc.translated_sids.sids[i];
              if (tsid.sid_index < 0 || tsid.sid_index >= domain_sids.length) {
                sids[i] = null;
                if (log.level >= 2)
                  log.println("translateNamesToSids: Failed to resolve name: " + names[i]);
              } else {
                sids[i] = new SID(domain_sids[tsid.sid_index], tsid.rid);
                String cname = canonicalizeAccountName(null, names[i], 3).toUpperCase();
                if (log.level >= 4)
                  log.println("translateNamesToSids: Adding SID to cache: " +
                    cname + ": " + sids[i]);
                sidCache.put(cname, sids[i]);
              }
            }
          } finally {
            // The policy handle is closed before the pipe handle, and the pipe is closed even if
            // closing the policy handle throws.
            if (lhandle != null) {
              try {
                if (phandle != null)
                  phandle.close();
              } finally {
                lhandle.close();
              }
            }
          }
          return;
        } catch (IOException ioe) {
          e = ioe;
          nl.disconnect(true);
        }
      }
    }
    throw new SecurityProviderException(0,
      "Failed to translate names to SIDs.", e);
  }

}
