/*
 * Builds a volume by hand on a 576-sector FileAtaDisk. At LBA 256 it writes 64 sectors of random
 * plaintext, encrypted with XTS-AES-256 under a random master key. Sector 0 holds a header
 * encrypted with a key derived from the password. VeracryptDisk must open the volume with the
 * right password and map its sector 0 to disk LBA 256 for reads and writes. It must refuse a wrong
 * password, and a header whose key-area CRC is off.
 */
package FileSystems.ExFat.VeraCrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import ATADevices.ATAChannel;
import ATADevices.Enums.IOMode;

import Common.Enums.DiskResult;
import Common.Helper;

import FileSystems.FileAtaDisk.FileAtaDisk;
import FileSystems.Native;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 4: a volume laid out as VeraCrypt lays it (AES, SHA-512, PIM 0) on a FileAtaDisk.
 */
public class VeracryptDiskTest
{
  private static final int DATA_START_LBA = 256;
  private static final int DATA_SECTORS = 64;
  private static final String PASSWORD = "correct horse";

  /**
   * A fixed seed makes the key, the plaintext and the headers the same on every run.
   */
  private final Random __Random = new Random(7);
  private final ByteBuffer __MasterKey = ByteBuffer.allocate(64);
  private final byte[] __Plain = new byte[DATA_SECTORS * 512];
  private FileAtaDisk __Disk;

  @Before
  public void CreateVolume() throws Exception
  {
    Files.createDirectories(Paths.get("/dev/shm/Atola"));
    // (2 × 256 + 64) × 512 bytes: 256 sectors before the data, the 64 data sectors, and 256
    // sectors after them.
    __Disk = new FileAtaDisk(new ATAChannel(), (2L * DATA_START_LBA + DATA_SECTORS) * 512);
    __Random.nextBytes(__MasterKey.array());
    __Random.nextBytes(__Plain);
    // Units are numbered by disk LBA, not by volume sector: the first unit is 256, so volume
    // sector 10 is unit 266, as the decryption below assumes.
    __Disk.WriteSectors(Crypt(true, __Plain, DATA_START_LBA), DATA_START_LBA, DATA_SECTORS);
  }

  @After
  public void CloseDisk() throws Exception
  {
    __Disk.close();
  }

  private byte[] Crypt(boolean encrypt, byte[] data, long firstLba)
  {
    ByteBuffer out = ByteBuffer.allocate(data.length);
    int ctx;
    if (encrypt)
    {
      ctx = Native.XtsAes256InitEncryptCtx(__MasterKey);
      Native.XtsAes256EncryptDataUnit(ctx, ByteBuffer.wrap(data), out, firstLba, 512);
    } else
    {
      ctx = Native.XtsAes256InitDecryptCtx(__MasterKey);
      Native.XtsAes256DecryptDataUnit(ctx, ByteBuffer.wrap(data), out, firstLba, 512);
    }
    Native.FreeCtx(ctx);
    return out.array();
  }

  /**
   * Sector 0: the salt, then the header encrypted as unit 0 with the PBKDF2-SHA512 key of the
   * password. A broken header has a key-area CRC that does not match.
   */
  private void WriteHeader(boolean broken) throws Exception
  {
    ByteBuffer sector = ByteBuffer.allocate(512);
    __Random.nextBytes(sector.array());
    // The sizes at 100 and 116 are both 64 × 512 = 32768 bytes, the data start at 108 is 256 × 512
    // = 131072 bytes, and 512 goes at 128.
    sector.putInt(64, 0x56455241).putShort(68, (short) 5).putLong(100, DATA_SECTORS * 512L).putLong(108, DATA_START_LBA * 512L)
        .putLong(116, DATA_SECTORS * 512L).putInt(124, 0).putInt(128, 512);
    sector.put(256, __MasterKey.array());
    // The key-area CRC at 72 covers bytes 256..511. It must be set before the header CRC at 252,
    // whose range 64..251 includes it, so a broken header still has a matching header CRC.
    sector.putInt(72, (int) Helper.GetCrc32(sector.duplicate().position(256)) + (broken ? 1 : 0));
    sector.putInt(252, (int) Helper.GetCrc32(sector.duplicate().position(64).limit(252)));
    ByteBuffer headerKey = ByteBuffer.allocate(64);
    // The first 64 bytes stay in clear and serve as the PBKDF2 salt.
    Native.DeriveKeySHA512(Helper.ConvertStringToByteBufferASCII(PASSWORD), sector.duplicate().limit(64), 500000, headerKey);
    int ctx = Native.XtsAes256InitEncryptCtx(headerKey);
    // Bytes 64..511 are encrypted in place as one 448-byte unit numbered 0.
    Native.XtsAes256EncryptDataUnit(ctx, sector.duplicate().position(64).slice(), sector.duplicate().position(64).slice(), 0, 448);
    Native.FreeCtx(ctx);
    __Disk.WriteSectors(sector.array(), 0, 1);
  }

  @Test
  public void RightPasswordOpensTheVolumeForReadAndWrite() throws Exception
  {
    WriteHeader(false);
    VeracryptDisk volume = new VeracryptDisk(__Disk, PASSWORD);
    assertEquals(DATA_SECTORS, volume.SectorCount());

    ByteBuffer read = ByteBuffer.allocateDirect(3 * 512);
    // Volume sectors 2..4 are disk LBAs 258..260; a result of 0 means success.
    assertEquals(0, volume.DoReadSectors(read, 0, false, true, 2, 3, 20000));
    byte[] bytes = new byte[3 * 512];
    read.get(0, bytes);
    assertArrayEquals(Arrays.copyOfRange(__Plain, 2 * 512, 5 * 512), bytes);
    assertArrayEquals(Arrays.copyOf(__Plain, 40 * 512), Arrays.copyOf(volume.ReadSectors(0, 40, IOMode.ioDMA, 20000).Buffer().array(), 40 * 512));

    byte[] written = new byte[2 * 512];
    __Random.nextBytes(written);
    assertEquals(0, volume.DoWriteSectors(ByteBuffer.wrap(written), 0, false, 10, 2));
    byte[] more = new byte[512];
    __Random.nextBytes(more);
    assertEquals(DiskResult.Ok, volume.WriteSectors(more, 12, 1).DiskResult());
    // The writes by DoWriteSectors and by WriteSectors must land, encrypted, at disk LBAs
    // 266..268.
    byte[] stored = Arrays.copyOf(__Disk.ReadSectors(DATA_START_LBA + 10, 3, IOMode.ioPIO, 20000).Buffer().array(), 3 * 512);
    byte[] expected = Arrays.copyOf(written, 3 * 512);
    System.arraycopy(more, 0, expected, 2 * 512, 512);
    assertArrayEquals(expected, Crypt(false, stored, DATA_START_LBA + 10));
    assertArrayEquals(expected, Arrays.copyOf(volume.ReadSectors(10, 3, IOMode.ioPIO, 20000).Buffer().array(), 3 * 512));

    // Sectors 63 and 64 run one sector past the volume's 64, so the read gives -1.
    assertEquals(-1, volume.DoReadSectors(ByteBuffer.allocate(1024), 0, false, true, DATA_SECTORS - 1, 2, 20000));
    volume.Close(volume.DeviceHandle());
  }

  @Test
  public void WrongPasswordAndBrokenHeaderAreRefused() throws Exception
  {
    WriteHeader(false);
    // The header is valid here, so only the password differs.
    assertThrows(VeracryptException.class, () -> new VeracryptDisk(__Disk, "wrong password"));
    WriteHeader(true);
    assertThrows(VeracryptException.class, () -> new VeracryptDisk(__Disk, PASSWORD));
  }
}
