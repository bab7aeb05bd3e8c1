/*
 * Base for sector read commands. Set stores the range, mode and timeout that a subclass's run
 * uses, and run leaves its answer for Result. Set must be called before run.
 */
package ATADevices.Commands;

import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;

import Common.Result;

/**
 * Reads sectors of a disk when run; Result() is then a CopyBuffer.
 */
public abstract class ReadSectorsCommand implements Runnable
{
	protected final ATADisk __Disk;
	/**
	 * Until Set is called, the range is LBA 0 with zero sectors and the mode is null.
	 */
	protected long __LBA;
	protected int __LBCount;
	protected IOMode __Mode;
	protected int __Timeout;
	/**
	 * Null until run has finished.
	 */
	protected Result __Result;

	protected ReadSectorsCommand(ATADisk disk)
	{
		__Disk = disk;
	}

	/**
	 * Read long and buffer allocation counts belong to hardware disks and are not used here.
	 */
	public void Set(long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount)
	{
		__LBA = LBA;
		__LBCount = LBCount;
		__Mode = mode;
		__Timeout = timeout;
	}

	public Result Result()
	{
		return __Result;
	}
}
