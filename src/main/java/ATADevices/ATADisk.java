/*
 * Gives every disk kind one shape. Subclasses do the raw sector I/O and report size and identity,
 * and the base class turns raw result codes into pass or fail. It also keeps the last read and
 * write outcomes for callers and runs ReadSectors and WriteSectors through the simple sector
 * commands. Each command calls back into DoReadSectors or DoWriteSectors and holds its answer in
 * Result, so both calls block until the disk call returns.
 */
package ATADevices;

import ATADevices.Commands.ReadSectorsCommand;
import ATADevices.Commands.ReadSectorsCommandSimple;
import ATADevices.Commands.WriteSectorsCommand;
import ATADevices.Commands.WriteSectorsCommandSimple;
import ATADevices.Enums.ATADeviceLocation;
import ATADevices.Enums.IOMode;

import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.nio.ByteBuffer;

/**
 * A disk addressed by sectors. Each kind of disk does its sector I/O in DoReadSectors and
 * DoWriteSectors; ReadSectors and WriteSectors run through the sector commands.
 */
public abstract class ATADisk
{
	/**
	 * The status register's error bit, which sits in the low byte of a raw result.
	 */
	private static final int STATUS_ERR = 0x01;
	/**
	 * Bit 16, above the status and error bytes, marks a command that timed out.
	 */
	private static final int TIMEOUT_FLAG = 0x10000;

	private final ATAChannel __Channel;
	private final int __InformationId;
	/**
	 * Both last results start as Ok and change only through the setters. They are volatile so that
	 * a result set on one thread is seen on another.
	 */
	private volatile DiskResult __LastReadResult = DiskResult.Ok;
	private volatile DiskResult __LastWriteResult = DiskResult.Ok;

	protected ATADisk(ATAChannel channel, ATADeviceLocation location, int informationId, byte[] identifyData)
	{
		__Channel = channel;
		__InformationId = informationId;
	}

	public ATAChannel Channel()
	{
		return __Channel;
	}

	public int GetInformationId()
	{
		return __InformationId;
	}

	/**
	 * Reads LBCount sectors from LBA into the buffer, from its position on. The result is 0 or a
	 * ready status (such as 0x50) on success; a negative value, the status ERR bit or the timeout
	 * flag (status in the low byte, error register in the next) on failure.
	 */
	public abstract int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout);

	/**
	 * Writes LBCount sectors from the buffer's position to LBA; the result is as DoReadSectors'.
	 */
	public abstract int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount);

	public abstract long SectorCount();

	public abstract int SectorSize();

	public abstract String Model();

	public abstract int DeviceHandle();

	public abstract int OSDeviceId();

	public abstract boolean LBA48Supported();

	public abstract boolean IsAborted();

	public abstract void CancelAbortCurrentOperation();

	public abstract void Close(int deviceId);

	/**
	 * True when a DoReadSectors result is a failure.
	 */
	public static boolean CheckDoReadResult(int result)
	{
		// Worked cases: 0x50 passes; 0x51 fails on the ERR bit; 0x10050 fails on the timeout flag;
		// -1 fails because it is negative. A value in the error register alone, such as 0x0450,
		// passes, because only bit 0 of the status is tested.
		return result < 0 || (result & STATUS_ERR) != 0 || (result & TIMEOUT_FLAG) != 0;
	}

	/**
	 * True when a DoWriteSectors result is a failure.
	 */
	public static boolean CheckDoWriteResult(int result)
	{
		return CheckDoReadResult(result);
	}

	public DiskResultWithData LastReadResult()
	{
		// The answer carries only the kept DiskResult; its data, command result and error LBA are
		// all 0.
		return DiskResultWithData.Create(__LastReadResult, 0);
	}

	public DiskResultWithData LastWriteResult()
	{
		return DiskResultWithData.Create(__LastWriteResult, 0);
	}

	public void SetLastReadResult(DiskResult result)
	{
		__LastReadResult = result;
	}

	public void SetLastWriteResult(DiskResult result)
	{
		__LastWriteResult = result;
	}

	public DiskResultWithData WriteSectors(byte[] byteData, long LBA, int LBCount) throws ATADeviceException
	{
		// The command wraps byteData from index 0. LBCount, not the length of the array, sets how
		// many sectors the disk writes.
		WriteSectorsCommand command = new WriteSectorsCommandSimple(this, byteData, LBA, LBCount, 20000);
		command.run();
		// The simple write command always sets a DiskResultWithData, so this cast holds.
		return (DiskResultWithData) command.Result();
	}

	public CopyBuffer ReadSectors(long LBA, int LBCount, IOMode mode, int timeOut) throws ATADeviceException
	{
		// Uses one allocation and no read long, then calls the full overload.
		return ReadSectors(1, LBA, LBCount, mode, timeOut, false);
	}

	public CopyBuffer ReadSectors(int allocationCount, long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong)
	{
		ReadSectorsCommand command = new ReadSectorsCommandSimple(this);
		command.Set(LBA, LBCount, mode, timeOut, useReadLong, allocationCount);
		command.run();
		// The simple read command always sets a CopyBuffer holding LBCount sectors of data and the
		// read's verdict, so this cast holds.
		return (CopyBuffer) command.Result();
	}
}
