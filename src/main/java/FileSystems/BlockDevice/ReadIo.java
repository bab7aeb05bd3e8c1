/*
 * Carries out reads for the block device. A span inside one sector goes through a private
 * one-sector scratch buffer under that buffer's lock. Whole sectors go straight into the caller's
 * buffer in one disk call. Results are raw disk codes, judged with CheckDoReadResult.
 */
package FileSystems.BlockDevice;

import ATADevices.ATADisk;

import java.nio.ByteBuffer;

/**
 * Reads from the disk into the buffer; a part of a sector is copied out of a one-sector scratch
 * buffer.
 */
class ReadIo implements IDeviceIO
{
	protected final ATADisk __Disk;
	protected final int __Timeout;
	protected final ByteBuffer __SectorBuffer;

	ReadIo(ATADisk disk, int timeout)
	{
		__Disk = disk;
		__Timeout = timeout;
		// A direct buffer one sector long. Every partial call on this object shares it, hence the
		// lock.
		__SectorBuffer = ByteBuffer.allocateDirect(disk.SectorSize());
	}

	/**
	 * Reads the sector into the scratch buffer, whose lock the caller holds, and leaves it cleared.
	 */
	protected int ReadScratchSector(long sector)
	{
		// Cleared first so that the read has the whole sector as room, wherever the last use left
		// the position and limit.
		__SectorBuffer.clear();
		int result = __Disk.DoReadSectors(__SectorBuffer, __Disk.OSDeviceId(), __Disk.LBA48Supported(), false, sector, 1, __Timeout);
		// Cleared again because the disk call can move the position.
		__SectorBuffer.clear();
		return result;
	}

	@Override
	public int DoPartialSector(ByteBuffer buffer, long sector, int offsetInSector, int length)
	{
		synchronized (__SectorBuffer)
		{
			int result = ReadScratchSector(sector);
			if (ATADisk.CheckDoReadResult(result)) {
				// On failure, the caller's buffer is left untouched.
				return result;
			}
			// Example with 512-byte sectors: offset 100 and length 50 copy bytes 100 to 149. The
			// caller's buffer needs 50 bytes remaining, or put throws BufferOverflowException.
			__SectorBuffer.position(offsetInSector).limit(offsetInSector + length);
			buffer.put(__SectorBuffer);
			return result;
		}
	}

	@Override
	public int DoWholeSectors(ByteBuffer buffer, long firstSector)
	{
		int end = buffer.limit();
		// The sector count is remaining divided by the sector size, so 4096 bytes over 512-byte
		// sectors read 8, and a remainder is not read. Reads always use PIO.
		int result = __Disk.DoReadSectors(buffer, __Disk.OSDeviceId(), __Disk.LBA48Supported(), false, firstSector, buffer.remaining() / __Disk.SectorSize(), __Timeout);
		if (!ATADisk.CheckDoReadResult(result)) {
			// On success the position moves to the old limit, whatever the disk call did with it;
			// on failure it stays where the call left it.
			buffer.position(end);
		}
		return result;
	}
}
