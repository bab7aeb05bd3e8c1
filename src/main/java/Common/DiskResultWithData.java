/*
 * Holds a command's outcome in one object. The verdict, count, raw command result and error LBA
 * never change; the status and error bytes can be filled in later through SetStatus.
 */
package Common;

import Common.Enums.DiskResult;

/**
 * A disk command's result with its data (such as the sectors done), the command's own result
 * code and the ATA status and error registers.
 */
public class DiskResultWithData extends Result
{
	private final DiskResult __DiskResult;
	private final long __Data;
	private final int __CommandResult;
	private final long __ErrorLba;
	/**
	 * Both bytes stay 0 until SetStatus is called.
	 */
	private byte __Status;
	private byte __Error;

	public DiskResultWithData(DiskResult diskResult, long data, int commandResult, long errorLba)
	{
		__DiskResult = diskResult;
		__Data = data;
		__CommandResult = commandResult;
		__ErrorLba = errorLba;
	}

	public DiskResultWithData(Exception e)
	{
		// Any exception maps to Error, with count 0, command result -1 and error LBA 0.
		this(DiskResult.Error, 0, -1, 0);
	}

	public static DiskResultWithData Create(DiskResult diskResult, long data)
	{
		// For results that have no raw command result or LBA; both are set to 0.
		return new DiskResultWithData(diskResult, data, 0, 0);
	}

	public void SetStatus(byte status, byte error)
	{
		__Status = status;
		__Error = error;
	}

	@Override
	public DiskResult DiskResult()
	{
		return __DiskResult;
	}
}
