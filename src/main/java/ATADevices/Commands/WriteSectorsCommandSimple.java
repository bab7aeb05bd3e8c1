/*
 * Writes a range in one DoWriteSectors call, from either a CopyBuffer or a byte array. It then
 * records pass or fail together with the sector count, the raw result and the start LBA.
 */
package ATADevices.Commands;

import ATADevices.ATADisk;

import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.nio.ByteBuffer;

/**
 * Writes the sectors in one DoWriteSectors call. DoWriteSectors takes no timeout, so the given
 * one is not used.
 */
public class WriteSectorsCommandSimple extends WriteSectorsCommand
{
	public WriteSectorsCommandSimple(ATADisk disk, CopyBuffer copyBuffer, long LBA, int LBCount, int timeout)
	{
		// The duplicate shares the bytes but has its own position and limit. The write starts at
		// the CopyBuffer buffer's current position and never moves that buffer.
		super(disk, copyBuffer.Buffer().duplicate(), LBA, LBCount);
	}

	public WriteSectorsCommandSimple(ATADisk disk, byte[] byteData, long LBA, int LBCount, int timeout)
	{
		// wrap gives position 0 and a limit at the array's length, so the write starts at
		// byteData[0].
		super(disk, ByteBuffer.wrap(byteData), LBA, LBCount);
	}

	@Override
	public void run()
	{
		int result = __Disk.DoWriteSectors(__Data, __Disk.OSDeviceId(), __Disk.LBA48Supported(), __LBA, __LBCount);
		DiskResult diskResult = ATADisk.CheckDoWriteResult(result) ? DiskResult.Error : DiskResult.Ok;
		__Result = new DiskResultWithData(diskResult, __LBCount, result, __LBA);
	}
}
