/*
 * Emulates an ATA disk whose sectors live in a sparse temporary file under /dev/shm/Atola, which
 * on Linux is memory-backed. The sector read and write methods turn an LBA into a file offset by
 * multiplying by the fixed 512-byte sector size, and reject any request that would run past the
 * fixed byte size. Identity, geometry and status queries return fixed values, and the overlay,
 * max-address and verify commands throw UnsupportedOperationException. Calling close() releases
 * the channel, and the file goes with it.
 */
package FileSystems.FileAtaDisk;

import ATADevices.ATAChannel;
import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.Enums.ATADeviceLocation;
import ATADevices.SCSI.DeviceConfigurationIdentifySector;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Enums.ATAResult;
import Common.Result;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class FileAtaDisk extends ATADisk implements AutoCloseable {

	/**
	 * Opened with DELETE_ON_CLOSE, so closing this channel also removes the temporary file.
	 */
	private final SeekableByteChannel __File;
	/**
	 * Handed out by ChannelCommandLock; the two sector methods synchronize on the instance
	 * instead.
	 */
	private final Object __Lock = new Object();
	/**
	 * Capacity in bytes; the range checks and SectorCount both derive from it.
	 */
	private final long __Size;
	
	public FileAtaDisk(ATAChannel channel, long size) throws IOException {
		super(channel, ATADeviceLocation.dlMaster, -1, new byte[0]);
		// createTempFile throws IOException if the /dev/shm/Atola directory does not exist.
		final Path tmp = Files.createTempFile(Paths.get("/dev/shm/Atola"), "ramAtaDisk-", "");
		// The file takes the whole size as a hole, so a sector never written reads as zeros.
		try (RandomAccessFile file = new RandomAccessFile(tmp.toFile(), "rw")) { file.setLength(size); }
		// The file is reopened as a channel for positioned reads and writes; SPARSE is only a hint
		// to the file system.
		__File = Files.newByteChannel(tmp, StandardOpenOption.WRITE, StandardOpenOption.READ, StandardOpenOption.SPARSE, StandardOpenOption.DELETE_ON_CLOSE);
		__Size = size;
	}

	@Override
	public synchronized int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout) {
		// Both ends are in bytes: with a size of 6144 (12 sectors), LBA 10 with a count of 2 ends
		// exactly at 6144 and is accepted, while a count of 3 is rejected with -1.
		if (LBA * SectorSize() + LBCount * SectorSize() > __Size) return -1;
		try {
			__File.position(LBA * SectorSize());
			final int pos = buffer.position();
			final int lim = buffer.limit();
			// The buffer must have room for LBCount sectors past its position, or limit() throws
			// IllegalArgumentException, which is not caught here.
			buffer.limit(buffer.position() + LBCount * SectorSize());
			// A single read call must fill every requested byte; ranges never written read back as
			// zeros from the hole.
			int read = __File.read(buffer);
			if (read != LBCount * SectorSize()) return -1;
			// Putting back the caller's position and limit leaves the buffer as it was passed in,
			// now holding the sector data.
			buffer.position(pos).limit(lim);
			return 0;
		}
		catch (IOException ex) {
			AtolaLogger.Write(ex);
			return -1;
		}
	}

	@Override
	public synchronized int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount) {
		// Same byte-range check as in DoReadSectors, so a write can never grow the file past its
		// set size.
		if (LBA * SectorSize() + LBCount * SectorSize() > __Size) return -1;
		try {
			__File.position(LBA * SectorSize());
			final int pos = buffer.position();
			final int lim = buffer.limit();
			buffer.limit(buffer.position() + LBCount * SectorSize());
			// Anything short of the full LBCount sectors counts as a failure and returns -1.
			final int written = __File.write(buffer);
			if (written != LBCount * SectorSize()) return -1;
			buffer.position(pos).limit(lim);
			return 0;
		}
		catch (IOException ex) {
			AtolaLogger.Write(ex);
			return -1;
		}
	}

	@Override
	public void close() throws Exception {
		// Closing the channel deletes the backing file, so the disk's contents are lost.
		__File.close();
	}
	
	/**
	 * Commands this emulation does not model all throw instead of returning an error code.
	 */
	public ATAResultWithData SetMaxAddress(long lba) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public Result ReadDeviceConfigurationOverlay() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector dco) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public Result RestoreDeviceConfigurationOverlay() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public ATAResultWithData ReadNativeMaxAddressExt() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public ATAResultWithData ReadNativeMaxAddress() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public ATAResult MakeBadSCT(long lba, int timeout) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public ATAResultWithData ReadLong(long lba, int timeout) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public ATAResultWithData ReadVerifyLBA28(long LBA, short sectorCount, int timeout) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public ATAResultWithData ReadVerifyLBA48(long LBA, short sectorCount, int timeout) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public ATAResultWithData VerifySectors(ATADeviceLocation location, long LBA, short LBCount) throws ATADeviceException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public ATAResultWithData ReadVerify(long LBA, short sectorCount, int timeout) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void SetPower(boolean value) {
	}

	public int OpenDevice(boolean readMode, boolean writeMode) {
		return 999;
	}

	@Override
	public void Close(int deviceId) {
	}

	public void Uninstall() {
	}

	public void AbortCurrentOperation() {
	}

	public String ToModelString() {
		return "RamAtaDisk";
	}

	public String FirmwareRevision() {
		return "RamAtaDisk";
	}

	@Override
	public String Model() {
		return "RamAtaDisk";
	}

	public String SerialNumber() {
		return "RamAtaDisk";
	}

	public boolean GetPowerOnChannel() {
		return true;
	}

	public void Stop() {
	}

	public void SetWritingMode(boolean value) {
	}

	@Override
	public int DeviceHandle() {
		return 1;
	}

	public boolean IsLocked() {
		return false;
	}

	public Object ChannelCommandLock() {
		return __Lock;
	}

	public short CommandSet83() {
		return 0;
	}

	public short UltraDMA() {
		return 0;
	}

	public short SectorsPerTrackCount() {
		return 0;
	}

	public short HeadCount() {
		return 0;
	}

	public short CylinderCount() {
		return 0;
	}

	public boolean SCTSupported() {
		return false;
	}

	@Override
	public boolean LBA48Supported() {
		return false;
	}

	@Override
	public void CancelAbortCurrentOperation() {
	}

	@Override
	public boolean IsAborted() {
		return false;
	}

	public ATAResult WaitRDY(int millis) {
		return ATAResult.ataOk;
	}

	public ATAStatus ReadStatus() {
		return ATAStatus.ReadyStatus();
	}

	public ATAStatus ReadStatusImmediate() {
		return ATAStatus.ReadyStatus();
	}

	@Override
	public int OSDeviceId() {
		return 999;
	}

	public boolean IsTarget() {
		return false;
	}

	public void UpdateIdentifyData(byte[] identifyData) {
	}

	public boolean IsBusy() {
		return false;
	}

	/**
	 * Fixed at 512; every byte offset and count in the sector methods scales by this value.
	 */
	@Override
	public int SectorSize() {
		return 512;
	}

	@Override
	public long SectorCount() {
		// For example, a size of 1048576 gives 2048 sectors; a trailing part smaller than one
		// sector is not counted.
		return __Size / SectorSize();
	}
}
