package FileSystems.BlockDevice;

import ATADevices.ATADisk;

import java.nio.ByteBuffer;

/**
 * Writes the buffer to the disk; a part of a sector is read, overwritten in a one-sector scratch
 * buffer and written back.
 */
class WriteIo implements IDeviceIO
{
	private final ATADisk __Disk;
	private final int __Timeout;
	private final ByteBuffer __SectorBuffer;

	WriteIo(ATADisk disk, int timeout)
	{
		__Disk = disk;
		__Timeout = timeout;
		__SectorBuffer = ByteBuffer.allocateDirect(disk.SectorSize());
	}

	@Override
	public int DoPartialSector(ByteBuffer buffer, long sector, int offsetInSector, int length)
	{
		synchronized (__SectorBuffer)
		{
			__SectorBuffer.clear();
			int result = __Disk.DoReadSectors(__SectorBuffer, __Disk.OSDeviceId(), __Disk.LBA48Supported(), false, sector, 1, __Timeout);
			if (ATADisk.CheckDoReadResult(result)) {
				return result;
			}
			__SectorBuffer.clear().position(offsetInSector);
			__SectorBuffer.put(buffer);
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
