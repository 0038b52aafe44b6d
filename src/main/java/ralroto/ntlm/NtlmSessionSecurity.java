package ralroto.ntlm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ralroto.io.ByteBuffer;
import ralroto.security.SecurityProviderException;

/**
 * NTLM2 (extended) session security for one direction (MS-NLMP 3.4.4.2 and 3.4.5). A wrapped
 * message is the 16-byte signature (version 1, 8-byte checksum, sequence number) followed by
 * the message, which is sealed when sealing was negotiated. The RC4 state and the sequence
 * number carry over from one message to the next.
 */
class NtlmSessionSecurity {

  final static int SIGNATURE_LENGTH = 16;

  byte[] signingKey;
  Cipher sealingHandle;
  boolean doSealing;
  boolean doKeyExch;
  int seqnum = 0;

  NtlmSessionSecurity(NtlmSecurityProvider provider, boolean isClientToServer,
        boolean doSealing, boolean doKeyExch) throws SecurityProviderException {
    this.doSealing = doSealing;
    this.doKeyExch = doKeyExch;
    // With no flags set, the sealing key uses only 5 bytes of the session key.
    int flags = (int)provider.getPropertyAsLong("ntlmssp.flags", 0L);
    byte[] sessionKey = provider.sessionKey;
    String direction = isClientToServer ? "client-to-server" : "server-to-client";
    // The sealing key uses the whole session key with 128-bit (0x20000000), else its first 7
    // bytes with 56-bit (0x80000000), else its first 5 bytes.
    int sealLength = 5;
    if ((flags & 0x20000000) != 0)
      sealLength = 16;
    else if ((flags & 0x80000000) != 0)
      sealLength = 7;
    try {
      // The signing key always hashes all 16 bytes of the session key.
      signingKey = magicKey(sessionKey, 16,
        "session key to " + direction + " signing key magic constant\0");
      byte[] sealingKey = magicKey(sessionKey, sealLength,
        "session key to " + direction + " sealing key magic constant\0");
      // One RC4 stream per direction, never reinitialized, so messages must pass through in the
      // order they were sent.
      sealingHandle = Cipher.getInstance("RC4");
      sealingHandle.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sealingKey, "RC4"));
    } catch (GeneralSecurityException gse) {
      throw new SecurityProviderException(0, "Failed to derive session security keys", gse);
    }
  }

  /**
   * The constant's trailing NUL is part of what is hashed.
   */
  static byte[] magicKey(byte[] key, int len, String constant)
        throws GeneralSecurityException {
    MessageDigest md5 = MessageDigest.getInstance("MD5");
    md5.update(key, 0, len);
    // The constants are ASCII, so ISO-8859-1 gives one byte per character.
    md5.update(constant.getBytes(StandardCharsets.ISO_8859_1));
    return md5.digest();
  }

  /*
   * First 8 bytes of HMAC-MD5(signingKey, seqnum || message), RC4-encrypted with the
   * sealing handle when key exchange was negotiated.
   */
  byte[] checksum(byte[] msg, int len) throws GeneralSecurityException {
    Mac hmac = Mac.getInstance("HmacMD5");
    hmac.init(new SecretKeySpec(signingKey, "HmacMD5"));
    // The sequence number is hashed as 4 little-endian bytes.
    hmac.update(new byte[] {
      (byte)seqnum, (byte)(seqnum >> 8), (byte)(seqnum >> 16), (byte)(seqnum >> 24)
    });
    hmac.update(msg, 0, len);
    byte[] ret = new byte[8];
    System.arraycopy(hmac.doFinal(), 0, ret, 0, 8);
    // Encrypting the checksum consumes 8 bytes of the RC4 stream.
    if (doKeyExch)
      sealingHandle.update(ret, 0, 8, ret, 0);
    return ret;
  }

  void wrap(ByteBuffer bb) throws SecurityProviderException {
    int len = bb.getLength();
    byte[] msg = new byte[len];
    try {
      bb.setIndex(0);
      bb.decodeBytes(msg, 0, len);
      // The checksum covers the plain message, but the message is sealed before the checksum
      // is encrypted, so both come from the same RC4 stream in that order.
      byte[] plain = msg.clone();
      if (doSealing)
        sealingHandle.update(msg, 0, len, msg, 0);
      byte[] sig = checksum(plain, len);
      bb.setIndex(0);
      // A 10-byte message becomes 26 bytes: version 1, 8-byte checksum, sequence number, then the
      // message.
      bb.encodeUint32le(1);
      bb.encodeBytes(sig, 0, 8);
      bb.encodeUint32le(seqnum);
      bb.encodeBytes(msg, 0, len);
      seqnum++;
    } catch (IOException ioe) {
      throw new SecurityProviderException(0, "Failed to wrap message", ioe);
    } catch (GeneralSecurityException gse) {
      throw new SecurityProviderException(0, "Failed to wrap message", gse);
    }
  }

  void unwrap(ByteBuffer bb) throws SecurityProviderException {
    // An empty message, 16 bytes in all, is allowed.
    int len = bb.getLength() - SIGNATURE_LENGTH;
    if (len < 0)
      throw new SecurityProviderException(0, "Message is shorter than its signature");
    byte[] sig = new byte[8];
    byte[] msg = new byte[len];
    try {
      bb.setIndex(0);
      int version = bb.decodeUint32le();
      bb.decodeBytes(sig, 0, 8);
      int seq = bb.decodeUint32le();
      bb.decodeBytes(msg, 0, len);
      if (doSealing)
        sealingHandle.update(msg, 0, len, msg, 0);
      // The checksum is taken over the unsealed message, after sealing in stream order, as in
      // wrap.
      byte[] expected = checksum(msg, len);
      if (version != 1 || seq != seqnum || !MessageDigest.isEqual(sig, expected))
        throw new SecurityProviderException(0, "Message signature is invalid");
      // seqnum advances only when the signature is valid.
      seqnum++;
      bb.setIndex(0);
      bb.encodeBytes(msg, 0, len);
      // The buffer shrinks to the message alone; index is left at its end.
      bb.setLength(len);
    } catch (IOException ioe) {
      throw new SecurityProviderException(0, "Failed to unwrap message", ioe);
    } catch (GeneralSecurityException gse) {
      throw new SecurityProviderException(0, "Failed to unwrap message", gse);
    }
  }
}
