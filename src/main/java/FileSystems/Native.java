/*
 * Provides key derivation and sector encryption for encrypted volumes using javax.crypto alone.
 * InitCtx builds a data cipher and a tweak cipher from a 64-byte key and files them in a shared
 * map under a new integer handle. The data-unit calls look that handle up, so a handle must exist
 * before use and must not be used after FreeCtx. Key derivation needs no handle.
 */
package FileSystems;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The crypto primitives VeraCrypt volumes need: PBKDF2-HMAC-SHA512 and XTS-AES-256 (IEEE 1619),
 * on the JDK's javax.crypto. Buffers are read and written from index 0, whatever their position.
 * A context handle names an XTS key pair until FreeCtx drops it.
 */
public class Native
{
  private static final int AES_BLOCK_SIZE = 16;
  private static final int AES_256_KEY_SIZE = 32;

  /**
   * A thread-safe map from each handle to its data and tweak ciphers. A Cipher itself is not
   * thread-safe, so one handle serves one thread at a time.
   */
  private static final Map<Integer, Cipher[]> __Contexts = new ConcurrentHashMap<>();
  /**
   * Handles start at 1, so 0 is never a live handle.
   */
  private static final AtomicInteger __NextHandle = new AtomicInteger(1);

  /**
   * Fills derivedKey, index 0 to its capacity, with PBKDF2-HMAC-SHA512 of the password and salt
   * (each index 0 to its limit).
   */
  public static void DeriveKeySHA512(ByteBuffer password, ByteBuffer salt, int iterations, ByteBuffer derivedKey)
  {
    try
    {
      Mac mac = Mac.getInstance("HmacSHA512");
      // The HMAC is keyed with the password bytes.
      mac.init(new SecretKeySpec(FromIndexZero(password), "HmacSHA512"));
      byte[] saltBytes = FromIndexZero(salt);
      // duplicate().clear() writes from index 0 to capacity without moving derivedKey's own
      // position or limit.
      ByteBuffer out = derivedKey.duplicate().clear();
      // Each block gives 64 bytes. A 192-byte key takes blocks 1 to 3; a 100-byte key takes all of
      // block 1 and 36 bytes of block 2.
      for (int block = 1; out.hasRemaining(); block++)
      {
        mac.update(saltBytes);
        // U1 is the HMAC of the salt followed by the block number as 4 bytes, big-endian because
        // that is ByteBuffer's default order. doFinal also resets the Mac for the next call.
        byte[] u = mac.doFinal(ByteBuffer.allocate(4).putInt(block).array());
        byte[] t = u.clone();
        // With iterations at 1 or less, the block is U1 alone.
        for (int i = 1; i < iterations; i++)
        {
          u = mac.doFinal(u);
          // T collects U1 xor U2 xor ... xor Un.
          Xor(t, 0, u, t.length);
        }
        out.put(t, 0, Math.min(t.length, out.remaining()));
      }
    } catch (GeneralSecurityException e)
    {
      // Algorithm errors come out unchecked.
      throw new IllegalStateException(e);
    }
  }

  public static int XtsAes256InitEncryptCtx(ByteBuffer key)
  {
    return InitCtx(key, Cipher.ENCRYPT_MODE);
  }

  public static int XtsAes256InitDecryptCtx(ByteBuffer key)
  {
    return InitCtx(key, Cipher.DECRYPT_MODE);
  }

  public static void FreeCtx(int ctx)
  {
    // Removing an unknown handle does nothing. Later calls with a freed handle find no ciphers and
    // throw NullPointerException.
    __Contexts.remove(ctx);
  }

  /**
   * Encrypts in (index 0 to its limit) into out as data units of dataUnitSize bytes, numbered
   * from dataUnitNo on.
   */
  public static void XtsAes256EncryptDataUnit(int ctx, ByteBuffer in, ByteBuffer out, long dataUnitNo, int dataUnitSize)
  {
    // Both directions share one routine; the context chosen at init decides whether the data
    // cipher encrypts or decrypts.
    ProcessDataUnits(ctx, in, out, dataUnitNo, dataUnitSize);
  }

  public static void XtsAes256DecryptDataUnit(int ctx, ByteBuffer in, ByteBuffer out, long dataUnitNo, int dataUnitSize)
  {
    ProcessDataUnits(ctx, in, out, dataUnitNo, dataUnitSize);
  }

  /**
   * The key is 64 bytes from index 0: the data key, then the tweak key. The tweak key always
   * encrypts; the data key works in the context's direction.
   */
  private static int InitCtx(ByteBuffer key, int mode)
  {
    byte[] keyBytes = new byte[AES_256_KEY_SIZE * 2];
    // An absolute get, so the key buffer's position does not move. It needs at least 64 bytes from
    // index 0, or get throws IndexOutOfBoundsException.
    key.get(0, keyBytes);
    try
    {
      // ECB with no padding makes AES a bare block cipher, which XTS applies to each block.
      Cipher data = Cipher.getInstance("AES/ECB/NoPadding");
      data.init(mode, new SecretKeySpec(keyBytes, 0, AES_256_KEY_SIZE, "AES"));
      Cipher tweak = Cipher.getInstance("AES/ECB/NoPadding");
      tweak.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, AES_256_KEY_SIZE, AES_256_KEY_SIZE, "AES"));
      int handle = __NextHandle.getAndIncrement();
      __Contexts.put(handle, new Cipher[] { data, tweak });
      return handle;
    } catch (GeneralSecurityException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static void ProcessDataUnits(int ctx, ByteBuffer in, ByteBuffer out, long dataUnitNo, int dataUnitSize)
  {
    Cipher[] ciphers = __Contexts.get(ctx);
    // Works on a copy, so out may be the same buffer as in.
    byte[] data = FromIndexZero(in);
    byte[] tweaks = new byte[dataUnitSize];
    try
    {
      // in's limit must be a whole number of units, and dataUnitSize a multiple of 16. For
      // example, 4096 bytes with 512-byte units make 8 units, numbered dataUnitNo to dataUnitNo +
      // 7.
      for (int start = 0; start < data.length; start += dataUnitSize, dataUnitNo++)
      {
        // The tweak of the unit's first block is its number, 16 bytes little-endian, encrypted
        // with the tweak key; each next block's tweak is the previous one times alpha.
        byte[] tweak = ciphers[1].doFinal(ByteBuffer.allocate(AES_BLOCK_SIZE).order(ByteOrder.LITTLE_ENDIAN).putLong(dataUnitNo).array());
        for (int i = 0; i < dataUnitSize; i += AES_BLOCK_SIZE)
        {
          // tweaks gets one 16-byte tweak for each block of the unit.
          System.arraycopy(tweak, 0, tweaks, i, AES_BLOCK_SIZE);
          MultiplyByAlpha(tweak);
        }
        // Xors the unit with its tweaks, runs the data cipher over the unit in place (ECB treats
        // each block alone), then xors again.
        Xor(data, start, tweaks, dataUnitSize);
        ciphers[0].doFinal(data, start, dataUnitSize, data, start);
        Xor(data, start, tweaks, dataUnitSize);
      }
    } catch (GeneralSecurityException e)
    {
      throw new IllegalStateException(e);
    }
    // An absolute put at index 0; out needs room for in's limit, or put throws.
    out.put(0, data);
  }

  /**
   * Multiplies a tweak by x in GF(2^128), little-endian, reducing by x^128 + x^7 + x^2 + x + 1.
   */
  private static void MultiplyByAlpha(byte[] tweak)
  {
    // Walks from byte 0 upward, with each byte's top bit carrying into the next byte.
    int carry = 0;
    for (int i = 0; i < AES_BLOCK_SIZE; i++)
    {
      int b = tweak[i] & 0xff;
      tweak[i] = (byte) ((b << 1) | carry);
      carry = b >>> 7;
    }
    if (carry != 0)
    {
      // 0x87 is x^7 + x^2 + x + 1. Example: a tweak with only byte 15's top bit set becomes a
      // tweak with only byte 0 set, to 0x87.
      tweak[0] ^= (byte) 0x87;
    }
  }

  private static void Xor(byte[] target, int offset, byte[] source, int length)
  {
    for (int i = 0; i < length; i++)
    {
      // Target bytes from offset on are xored with source bytes from index 0 on, for length bytes.
      target[offset + i] ^= source[i];
    }
  }

  private static byte[] FromIndexZero(ByteBuffer buffer)
  {
    // Copies index 0 up to the limit, ignoring the position; the absolute get leaves the position
    // as it is.
    byte[] bytes = new byte[buffer.limit()];
    buffer.get(0, bytes);
    return bytes;
  }
}
