/*
 * Base for sector write commands. The constructor fixes the data, start LBA and sector count, and
 * a subclass's run leaves a DiskResultWithData for Result, which is null until then.
 */
package ATADevices.Commands;

import ATADevices.ATADisk;

import Common.Result;

import java.nio.ByteBuffer;

/**
 * Writes sectors to a disk when run; Result() is then a DiskResultWithData.
 */
public abstract class WriteSectorsCommand implements Runnable
{
	protected final ATADisk __Disk;
	protected final ByteBuffer __Data;
	protected final long __LBA;
	protected final int __LBCount;
	protected Result __Result;

	protected WriteSectorsCommand(ATADisk disk, ByteBuffer data, long LBA, int LBCount)
	{
		__Disk = disk;
		__Data = data;
		__LBA = LBA;
		__LBCount = LBCount;
	}

	public Result Result()
	{
		return __Result;
	}
}
