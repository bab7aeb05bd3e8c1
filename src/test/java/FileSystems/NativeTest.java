/*
 * Checks Native's PBKDF2-HMAC-SHA512 and XTS-AES-256 against fixed hex answers. It covers key
 * derivation with 1 and 1000 iterations, two consecutive 512-byte units, one 448-byte unit, and a
 * decryption round trip.
 */
package FileSystems;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.Test;

public class NativeTest
{
  private static String Hex(ByteBuffer buffer)
  {
    // Copies the whole capacity by absolute get, which ignores position and limit and leaves them
    // unchanged.
    byte[] bytes = new byte[buffer.capacity()];
    buffer.get(0, bytes);
    return HexFormat.of().formatHex(bytes);
  }

  private static String Sha256(ByteBuffer buffer) throws Exception
  {
    // Hashes the same bytes that Hex shows, by way of their hex text.
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(HexFormat.of().parseHex(Hex(buffer))));
  }

  private static ByteBuffer Pbkdf2(int iterations)
  {
    // 64 bytes, the full length of one SHA-512 output.
    ByteBuffer key = ByteBuffer.allocateDirect(64);
    Native.DeriveKeySHA512(ByteBuffer.wrap("password".getBytes(StandardCharsets.US_ASCII)), ByteBuffer.wrap("salt".getBytes(StandardCharsets.US_ASCII)), iterations, key);
    return key;
  }

  @Test
  public void DeriveKeySHA512GivesPbkdf2HmacSha512()
  {
    assertEquals("867f70cf1ade02cff3752599a3a53dc4af34c7a669815ae5d513554e1c8cf252c02d470a285a0501bad999bfe943c08f050235d7d68b1da55e63f73b60a57fce", Hex(Pbkdf2(1)));
    assertEquals("afe6c5530785b6cc6b1c6453384731bd5ee432ee549fd42fb6695779ad8a1c5bf59de69c48f774efc4007d5298f9033c0241d5ab69305e7b64eceeb8d834cfec", Hex(Pbkdf2(1000)));
  }

  /**
   * Consecutive units numbered from the given one, and a 448-byte header unit numbered 0, against
   * OpenSSL's answers; decryption gives the plaintext back. The key's position does not matter.
   */
  @Test
  public void XtsAes256EncryptsAndDecryptsDataUnits() throws Exception
  {
    ByteBuffer key = ByteBuffer.allocateDirect(64);
    for (int i = 0; i < 64; i++) key.put((byte) i);
    ByteBuffer plain = ByteBuffer.allocateDirect(1024);
    // The absolute puts wrap (byte) i, so 0..255 repeats four times, and plain keeps position 0.
    for (int i = 0; i < 1024; i++) plain.put(i, (byte) i);
    ByteBuffer cipher = ByteBuffer.allocateDirect(1024);
    int encrypt = Native.XtsAes256InitEncryptCtx(key);
    int decrypt = Native.XtsAes256InitDecryptCtx(key);

    // 1024 bytes at 512 per unit make two units, numbered 0x0123456789 and the one after it.
    Native.XtsAes256EncryptDataUnit(encrypt, plain, cipher, 0x0123456789L, 512);
    // The first 32 bytes (64 hex digits) are compared directly, and the whole 1024 bytes through
    // SHA-256.
    assertEquals("dbe0e0e854a3505aa1430b2304c01c5cb71dbac84f8ced797a8712edc7b3e30b", Hex(cipher).substring(0, 64));
    assertEquals("805b0927190dfd71b2c3406fca0819895a092b4475daf40727265c56a7012ee8", Sha256(cipher));
    ByteBuffer back = ByteBuffer.allocateDirect(1024);
    Native.XtsAes256DecryptDataUnit(decrypt, cipher, back, 0x0123456789L, 512);
    assertEquals(Hex(plain), Hex(back));

    ByteBuffer header = ByteBuffer.allocateDirect(448);
    // The encrypt context is reused; the header unit is the first 448 plain bytes.
    Native.XtsAes256EncryptDataUnit(encrypt, plain.duplicate().limit(448), header, 0, 448);
    assertEquals("4340fc0c3477fd7cfb9bc1d72fa2bdbf015c73262bab83b05a34fcf09929cd69", Sha256(header));
    Native.FreeCtx(encrypt);
    Native.FreeCtx(decrypt);
  }
}
