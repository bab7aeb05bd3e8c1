/*
 * Presents the VeraCrypt-encrypted area of an ATA disk as a disk of plain 512-byte sectors. The
 * constructor reads sector 0 of the underlying disk, derives a header key from the password and
 * the 64-byte salt, then decrypts and checks the volume header. It keeps the encrypted area's
 * start and length and hands the master key to a VeracryptParallelProcessor. DoReadSectors and
 * DoWriteSectors bounds-check each request in volume coordinates, shift it by the area's start and
 * route the data through a 2 MiB staging buffer that the processor decrypts into or encrypts from.
 * Close shuts the processor down after the base close.
 */
package FileSystems.ExFat.VeraCrypt;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.Commands.ReadSectorsCommand;
import ATADevices.Commands.ReadSectorsCommandSimple;
import ATADevices.Commands.WriteSectorsCommand;
import ATADevices.Commands.WriteSectorsCommandSimple;
import ATADevices.ComplexAtaDisk;
import ATADevices.Enums.IOMode;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Helper;

import FileSystems.Native;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

//region Disk
public class VeracryptDisk extends ComplexAtaDisk

{

  //region Constants

  private static final int VC_SECTOR_SIZE = 512;

  /**
   * The first 64 bytes of sector 0 are stored unencrypted and serve as the salt for key
   * derivation; decryption of the header starts right after them.
   */
  private static final int VC_HEADER_SALT_SIZE = 64;
  private static final int VC_HEADER_DERIVE_KEY_ITERATIONS_COUNT = 500000;

  /**
   * The header is decrypted as data unit 0; data sectors instead use their underlying-disk LBA as
   * the data unit number.
   */
  private static final int VC_HEADER_XTS_DATA_UNIT_NO = 0;

  private static final int VC_HEADER_MAGIC = 0x56455241; // "VERA" in ASCII
  private static final int VC_HEADER_OFFSET_MASTER_KEYDATA = 256;

  /**
   * Offsets are into the whole 512-byte sector, not into the decrypted part, because the header is
   * decrypted into the same offsets it was read from.
   */
  private static final int VC_HEADER_OFFSET_MAGIC = 64;
  private static final int VC_HEADER_OFFSET_VERSION = 68;
  private static final int VC_HEADER_OFFSET_KEY_AREA_CRC = 72;
  private static final int VC_HEADER_OFFSET_VOLUME_SIZE = 100;
  private static final int VC_HEADER_OFFSET_ENCRYPTED_AREA_START = 108;
  private static final int VC_HEADER_OFFSET_ENCRYPTED_AREA_LENGTH = 116;
  private static final int VC_HEADER_OFFSET_FLAGS = 124;
  private static final int VC_HEADER_OFFSET_SECTOR_SIZE = 128;
  private static final int VC_HEADER_OFFSET_HEADER_CRC = 252;

  /**
   * The key-area CRC covers bytes 256..511 and the header CRC covers bytes 64..251, just before
   * the stored header CRC itself.
   */
  private static final int VC_HEADER_KEY_AREA_CRC_START = VC_HEADER_OFFSET_MASTER_KEYDATA;
  private static final int VC_HEADER_KEY_AREA_CRC_END = 512;
  private static final int VC_HEADER_HEADER_CRC_START = VC_HEADER_OFFSET_MAGIC;
  private static final int VC_HEADER_HEADER_CRC_END = VC_HEADER_OFFSET_HEADER_CRC;

  /**
   * Derived and master keys are twice this size, since XTS-AES-256 takes two 256-bit keys.
   */
  private static final int AES_256_KEY_SIZE_BYTES = 32;

  private static final int VERACRYPT_DATA_AREA_START_SECTOR = 256;

  //endregion

  //region Private Fields

  private long __EncryptedStartLba;
  /**
   * Length of the encrypted area in sectors; it is the volume's SectorCount and the upper bound in
   * CheckBounds.
   */
  private long __EncryptedLbCount;

  /**
   * Staging buffers of 2 MiB (4096 sectors), which caps a single request; each is also the lock
   * for its own direction, so reads and writes can overlap but never two of the same kind.
   */
  private final ByteBuffer __WriteTmpBuffer;
  private final ByteBuffer __ReadTmpBuffer;

  /**
   * Owns the thread pool and native cipher contexts; it must be closed through Close.
   */
  private final VeracryptParallelProcessor __Processor;

  //endregion

  //region Constructors

  public VeracryptDisk(ATADisk underlyingDisk, String passwordStr) throws ATADeviceException, IOException, UnsatisfiedLinkError
  {
    // The header must be decrypted and pass every check below before any field is trusted; any
    // failure throws, so no half-built disk remains.
    super(underlyingDisk, "Veracrypt");
    if (underlyingDisk.SectorSize() != VC_SECTOR_SIZE)
    {
      throw new VeracryptException(String.format("Unsupported underlying disk sector size. Underlying disk: %d, sector size: %d", underlyingDisk.GetInformationId(), underlyingDisk.SectorSize()));
    }

    ByteBuffer firstSectorEncrypted = ByteBuffer.allocateDirect(VC_SECTOR_SIZE);
    // allocateDirect zero-fills, so bytes 0..63 of the header stay zero; the CRC ranges never
    // include them.
    ByteBuffer volumeHeader = ByteBuffer.allocateDirect(firstSectorEncrypted.remaining());

    // Reads only LBA 0, one sector, with a 20000 timeout; a negative result means the read failed.
    int result = underlyingDisk.DoReadSectors(firstSectorEncrypted, underlyingDisk.OSDeviceId(), underlyingDisk.LBA48Supported(), true, 0, 1, 20000);
    if (result < 0)
    {
      throw new VeracryptException(String.format("Cannot read from underlying disk. Result: %d", result));
    }

    ByteBuffer password = Helper.ConvertStringToByteBufferASCII(passwordStr);
    // The salt is a 64-byte view of the ciphertext, so it must be taken before the buffer is
    // repositioned below.
    firstSectorEncrypted.position(0).limit(VC_HEADER_SALT_SIZE);
    ByteBuffer salt = firstSectorEncrypted.slice();
    ByteBuffer derivedKey = ByteBuffer.allocateDirect(AES_256_KEY_SIZE_BYTES * 2);

    Native.DeriveKeySHA512(password, salt, VC_HEADER_DERIVE_KEY_ITERATIONS_COUNT, derivedKey);
    // Both buffers start at offset 64, so the 448 remaining bytes decrypt in place relative to
    // their on-disk offsets.
    firstSectorEncrypted.clear().position(VC_HEADER_SALT_SIZE);
    volumeHeader.position(VC_HEADER_SALT_SIZE);
    int ctx = 0;
    try
    {
      ctx = Native.XtsAes256InitDecryptCtx(derivedKey);
      Native.XtsAes256DecryptDataUnit(ctx, firstSectorEncrypted.slice(), volumeHeader.slice(), VC_HEADER_XTS_DATA_UNIT_NO, firstSectorEncrypted.remaining());
    } finally
    {
      // A zero context means init never returned a usable one, so there is nothing to free; the
      // finally frees the context even if decryption throws.
      if (ctx != 0)
      {
        Native.FreeCtx(ctx);
      }
    }

    // Header fields are big-endian.
    volumeHeader.order(ByteOrder.BIG_ENDIAN);
    int magic = volumeHeader.getInt(VC_HEADER_OFFSET_MAGIC);
    // A wrong password yields a different plaintext, so a mismatch here normally means the
    // password or the volume is wrong.
    if (magic != VC_HEADER_MAGIC)
    {
      throw new VeracryptException("Invalid magic number");
    }

    // Stored CRCs are read as signed ints and widened to unsigned values so they compare with
    // GetCrc32's long result.
    long storedKeyAreaCrc = Helper.ToUInt(volumeHeader.getInt(VC_HEADER_OFFSET_KEY_AREA_CRC));
    long storedHeaderCrc = Helper.ToUInt(volumeHeader.getInt(VC_HEADER_OFFSET_HEADER_CRC));

    //Compute key crc
    volumeHeader.clear().position(VC_HEADER_KEY_AREA_CRC_START).limit(VC_HEADER_KEY_AREA_CRC_END);
    long computedKeyAreaCrc = Helper.GetCrc32(volumeHeader);

    //Compute header crc
    volumeHeader.clear().position(VC_HEADER_HEADER_CRC_START).limit(VC_HEADER_HEADER_CRC_END);

    long computedHeaderCrc = Helper.GetCrc32(volumeHeader);

    if (storedKeyAreaCrc != computedKeyAreaCrc)
    {
      throw new VeracryptException("Invalid header key area crc32.");
    }

    if (storedHeaderCrc != computedHeaderCrc)
    {
      throw new VeracryptException("Invalid header crc32.");
    }

    // The version is read as a 16-bit value, only for logging.
    int version = volumeHeader.getShort(VC_HEADER_OFFSET_VERSION);
    AtolaLogger.Write(String.format("Detected Veracrypt volume version %d", version));
    int flags = volumeHeader.getInt(VC_HEADER_OFFSET_FLAGS);

    //region Constraints
    if (flags != 0)
    {
      // Any nonzero flags value is rejected, not just one particular bit.
      throw new VeracryptException("Partition is a system partition.");
    }

    int sectorSize = volumeHeader.getInt(VC_HEADER_OFFSET_SECTOR_SIZE);
    if (sectorSize != VC_SECTOR_SIZE)
    {
      throw new VeracryptException(String.format("Wrong stored secdtor size %d.", sectorSize));
    }

    long encStartOffset = volumeHeader.getLong(VC_HEADER_OFFSET_ENCRYPTED_AREA_START);
    // The start offset is in bytes and must be a whole number of sectors, e.g. 131072 bytes gives
    // start LBA 256.
    if (encStartOffset % SectorSize() != 0)
    {
      throw new VeracryptException("Invalid encryption start offset.");
    }

    __EncryptedStartLba = encStartOffset / SectorSize();

    long encLength = volumeHeader.getLong(VC_HEADER_OFFSET_ENCRYPTED_AREA_LENGTH);
    if (encLength % SectorSize() != 0)
    {
      throw new VeracryptException("Invalid encryption area length.");
    }

    // For example, a length of 1048576 bytes gives 2048 sectors, numbered 0..2047 in volume
    // coordinates.
    __EncryptedLbCount = encLength / SectorSize();
    //endregion

    long volumeSize = volumeHeader.getLong(VC_HEADER_OFFSET_VOLUME_SIZE);
    // Only volumes whose stated size equals the encrypted area's length are accepted.
    if (volumeSize != encLength)
    {
      //RTFM: Note that VolumeSize might not always be identical to Encrypted Area Length.
      throw new VeracryptException("Some shitty partition detected.");
    }

    ByteBuffer masterKey = ByteBuffer.allocateDirect(AES_256_KEY_SIZE_BYTES * 2);
    // Copies header bytes 256..319 as the 64-byte master key; the header buffer itself is then no
    // longer needed.
    volumeHeader.clear().position(VC_HEADER_OFFSET_MASTER_KEYDATA).limit(VC_HEADER_OFFSET_MASTER_KEYDATA + masterKey.remaining());
    masterKey.put(volumeHeader);

    __WriteTmpBuffer = ByteBuffer.allocateDirect(2097152);
    __ReadTmpBuffer = ByteBuffer.allocateDirect(2097152);

    __Processor = new VeracryptParallelProcessor(masterKey);
  }

  //endregion

  public static String GetDeviceInDevMapper(List<String> prevfiles, List<String> curfiles)
  {
    // Returns the single entry of curfiles that is absent from prevfiles. No new entry, or more
    // than one, throws.
    Set<String> prev = new HashSet<>(prevfiles);
    Set<String> cur = new HashSet<>(curfiles);
    cur.removeAll(prev);
    if (cur.size() > 1)
    {
      throw new IllegalArgumentException("More than two files were created.");
    }
    if (cur.isEmpty())
    {
      throw new IllegalArgumentException("No file was created.");
    }

    return cur.toArray()[0].toString();
  }

  //region IDisk Implementation

  @Override
  public long
  SectorCount()
  {
    // Reports only the encrypted area, not the whole underlying disk.
    return __EncryptedLbCount;
  }

  @Override
  public int SectorSize()
  {
    return VC_SECTOR_SIZE;
  }

  public WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout)
  {
    if (copyBuffer == null)
    {
      throw new IllegalArgumentException("copyBuffer");
    }

    return new WriteSectorsCommandSimple(this, copyBuffer, LBA, LBCount, timeout);
  }

  public WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA, int LBCount, int timeout)
  {
    if (byteData == null)
    {
      throw new IllegalArgumentException("byteData");
    }

    return new WriteSectorsCommandSimple(this, byteData, LBA, LBCount, timeout);
  }

  public ReadSectorsCommand CreateReadSectorsCommand(long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount)
  {
    ReadSectorsCommand command = new ReadSectorsCommandSimple(this);
    command.Set(LBA, LBCount, mode, timeout, useReadLong, allocationCount);
    return command;
  }

  @Override
  public CopyBuffer ReadSectors(long LBA, int LBCount, IOMode mode, int timeOut) throws ATADeviceException
  {
    // Reads always ask for read-long with an allocation count of 1.
    ReadSectorsCommand command = CreateReadSectorsCommand(LBA, LBCount, mode, timeOut, true, 1);
    command.run();
    return (CopyBuffer) command.Result();
  }

  public DiskResultWithData WriteSectors(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) throws ATADeviceException
  {
    WriteSectorsCommand command = CreateWriteSectorsCommand(copyBuffer, LBA, LBCount, timeout);
    command.run();
    return (DiskResultWithData) command.Result();
  }

  @Override
  public DiskResultWithData WriteSectors(byte[] byteData, long LBA, int LBCount) throws ATADeviceException
  {
    // This overload fixes the timeout at 20000, the same value used for the header read.
    WriteSectorsCommand command = CreateWriteSectorsCommand(byteData, LBA, LBCount, 20000);
    command.run();
    return (DiskResultWithData) command.Result();
  }

  @Override
  public CopyBuffer ReadSectors(int allocationCount, long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong)
  {
    ReadSectorsCommand command = CreateReadSectorsCommand(LBA, LBCount, mode, timeOut, useReadLong, allocationCount);
    command.run();
    return (CopyBuffer) command.Result();
  }

  //endregion

  //region Private methods

  private long TranslateLba(long inputLba)
  {
    // Maps a volume LBA to the underlying disk, e.g. volume LBA 0 with a start of 256 becomes 256;
    // that result is also the XTS data unit number.
    return inputLba + __EncryptedStartLba;
  }

  private boolean CheckBounds(String methodName, ByteBuffer buffer, long LBA, int LBCount)
  {
    // The caller's buffer must hold the whole request from its current position.
    if (buffer.remaining() < LBCount * SectorSize())
    {
      String error = String.format("VeracryptDisk.%s: Buffer is smaller than request size (buffer.ramaining(): %d, request size: %d, lba: %d, lbcount %d)", methodName, buffer.remaining(), LBCount * SectorSize(), LBA, LBCount);
      AtolaLogger.Write(error);
      return false;
    }

    // Requests larger than the 2 MiB staging buffers are refused rather than split.
    if (LBCount * SectorSize() > 2097152)
    {
      String error = String.format("VeracryptDisk.%s: request exceeds max supported size Request: (lba: %d, lbcount: %d)", methodName, LBA, LBCount);
      AtolaLogger.Write(error);
      return false;
    }

    // Bounds are checked in volume coordinates, before translation to the underlying disk
    if (LBA + LBCount - 1 >= SectorCount())
    {
      // For example, LBA 10 and count 5 with 14 sectors ends at 14, which is rejected.
      String error = String.format("VeracryptDisk.%s: request outside of encrypted bounds. Request: (lba: %d, lbcount: %d). Encrypted length: %d", methodName, LBA, LBCount, __EncryptedLbCount);
      AtolaLogger.Write(error);
      return false;
    }

    return true;
  }

  //endregion

  //region ComplexDisk Implementation

  @Override
  public
  int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount)
  {
    // Bounds failures return -1 without touching the buffer or the disk.
    if (!CheckBounds("DoWriteSectors", buffer, LBA, LBCount))
    {
      return -1;
    }

    synchronized (__WriteTmpBuffer)
    {
      try
      {
        // The translated LBA is used both as the write address and as the first XTS data unit
        // number.
        long dataAreaLba = TranslateLba(LBA);

        int initialPos = buffer.position();
        int initialLim = buffer.limit();

        int bytesToWrite = LBCount * SectorSize();

        // The caller's limit is narrowed to exactly the request so Encrypt sees matching input and
        // output sizes.
        buffer.limit(buffer.position() + bytesToWrite);
        __WriteTmpBuffer.clear().limit(bytesToWrite);
        __Processor.Encrypt(buffer, __WriteTmpBuffer, SectorSize(), dataAreaLba);

        // Encrypt leaves the staging buffer's position and limit moved, so it is reset before
        // being written.
        __WriteTmpBuffer.clear().limit(bytesToWrite);
        int writeResult = __UnderlyingDisk.DoWriteSectors(__WriteTmpBuffer, deviceId, LBA48Supported, dataAreaLba, LBCount);

        // Negative results and these status values are treated as failures, and the caller's
        // buffer is left unadvanced.
        if (writeResult < 0 || writeResult == 0x1 || (writeResult & 0x00010051) == 0x00010051 || writeResult == 0x051)
        {
          AtolaLogger.WriteError("VeracryptDisk.DoWriteSectors underlying disk write error.");
          return -1;
        }

        // On success the caller's buffer is advanced past the bytes written and its limit
        // restored.
        buffer.limit(initialLim).position(initialPos + bytesToWrite);
        return writeResult;
      } catch (Throwable e)
      {
        // Exceptions, including those from the parallel processor, are logged and reported as -1.
        AtolaLogger.Write(e);
      }
    }

    return -1;
  }

  @Override
  public
  int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout)
  {
    if (!CheckBounds("DoReadSectors", buffer, LBA, LBCount))
    {
      return -1;
    }

    synchronized (__ReadTmpBuffer)
    {
      try
      {
        int bytesToRead = LBCount * SectorSize();
        long dataAreaLba = TranslateLba(LBA);
        __ReadTmpBuffer.clear().limit(bytesToRead);
        // Ciphertext is read into the staging buffer, never straight into the caller's buffer.
        int readResult = __UnderlyingDisk.DoReadSectors(__ReadTmpBuffer, deviceId, LBA48Supported, useDMA, dataAreaLba, LBCount, timeout);

        // Unlike the write check, a result of 1 is not treated as a read failure here.
        if (readResult < 0 || (readResult & 0x00010051) == 0x00010051 || readResult == 0x051)
        {
          AtolaLogger.WriteError("VeracryptDisk.DoReadSectors underlying disk read error.");
          return -1;
        }

        // The staging buffer is reset after the read so Decrypt consumes it from offset 0.
        __ReadTmpBuffer.clear().limit(bytesToRead);
        int initialLim = buffer.limit();
        buffer.limit(buffer.position() + bytesToRead);
        // Plaintext goes straight into the caller's buffer at its current position, bounded to the
        // request size.
        __Processor.Decrypt(__ReadTmpBuffer, buffer, SectorSize(), dataAreaLba);
        // Only the caller's limit is restored afterwards.
        buffer.limit(initialLim);

        return readResult;
      } catch (Throwable e)
      {
        AtolaLogger.Write(e);
      }
    }

    return -1;
  }

  //endregion

  //region Public Methods

  @Override
  public
  void Close(int deviceId)
  {
    super.Close(deviceId);
    // The processor is closed after the underlying close, which stops its threads and frees its
    // pooled contexts.
    __Processor.close();
  }

  public void SetUnderlyingDiskAsChannelMasterDevice()
  {
    __UnderlyingDisk.Channel().SetMasterDevice(__UnderlyingDisk);
  }

  //endregion
}
//endregion
