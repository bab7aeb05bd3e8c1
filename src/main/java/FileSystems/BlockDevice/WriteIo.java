/*
 * Carries out writes for the block device. A span inside one sector is read into the scratch
 * buffer, patched there and written back as a whole sector. Whole sectors go out in one call. Each
 * WriteIo has its own scratch buffer, apart from any ReadIo's.
 */
package FileSystems.BlockDevice;

import ATADevices.ATADisk;

import java.nio.ByteBuffer;

/**
 * Writes the buffer to the disk; a part of a sector is read into the scratch buffer, overwritten
 * there and written back.
 */
class WriteIo extends ReadIo
{
	WriteIo(ATADisk disk, int timeout)
	{
		super(disk, timeout);
	}

	@Override
	public int DoPartialSector(ByteBuffer buffer, long sector, int offsetInSector, int length)
	{
		synchronized (__SectorBuffer)
		{
			int result = ReadScratchSector(sector);
			if (ATADisk.CheckDoReadResult(result)) {
				// A failed read returns its code here, so nothing is written.
				return result;
			}
			__SectorBuffer.position(offsetInSector);
			// Copies all of buffer's remaining bytes, not just length, so the caller limits buffer
			// to the span. For example, 50 bytes at offset 100 replace bytes 100 to 149.
			__SectorBuffer.put(buffer);
			// Sets position 0 and the full limit, so the whole patched sector is written.
			__SectorBuffer.clear();
			return __Disk.DoWriteSectors(__SectorBuffer, __Disk.OSDeviceId(), __Disk.LBA48Supported(), sector, 1);
		}
	}

	@Override
	public int DoWholeSectors(ByteBuffer buffer, long firstSector)
	{
		int end = buffer.limit();
		int result = __Disk.DoWriteSectors(buffer, __Disk.OSDeviceId(), __Disk.LBA48Supported(), firstSector, buffer.remaining() / __Disk.SectorSize());
		if (!ATADisk.CheckDoWriteResult(result)) {
			buffer.position(end);
		}
		return result;
	}
}
