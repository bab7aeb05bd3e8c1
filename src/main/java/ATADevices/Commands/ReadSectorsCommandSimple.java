/*
 * Runs a read as one disk call into a new heap buffer sized for the whole range, then wraps that
 * buffer and the verdict in a CopyBuffer.
 */
package ATADevices.Commands;

import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;

import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.nio.ByteBuffer;

/**
 * Reads the sectors in one DoReadSectors call into a new buffer.
 */
public class ReadSectorsCommandSimple extends ReadSectorsCommand
{
	public ReadSectorsCommandSimple(ATADisk disk)
	{
		super(disk);
	}

	@Override
	public void run()
	{
		// Computed in int as LBCount times the sector size: 8 sectors of 512 bytes give 4096. A
		// product past Integer.MAX_VALUE wraps to a negative number, and allocate then throws.
		ByteBuffer buffer = ByteBuffer.allocate(__LBCount * __Disk.SectorSize());
		// Only ioDMA asks for DMA; ioPIO and an unset mode both read without it.
		int result = __Disk.DoReadSectors(buffer, __Disk.OSDeviceId(), __Disk.LBA48Supported(), __Mode == IOMode.ioDMA, __LBA, __LBCount, __Timeout);
		DiskResult diskResult = ATADisk.CheckDoReadResult(result) ? DiskResult.Error : DiskResult.Ok;
		// clear() sets position 0 and the limit to capacity, so the CopyBuffer shows the whole
		// buffer wherever the disk call left the position. The result holds the requested count
		// and the start LBA even when the read fails.
		__Result = new CopyBuffer(buffer.clear(), new DiskResultWithData(diskResult, __LBCount, result, __LBA));
	}
}
