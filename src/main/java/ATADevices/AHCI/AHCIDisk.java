/*
 * Declares a disk kind that keeps every ATADisk sector command and adds one wait that callers run
 * on the port before each read or write.
 */
package ATADevices.AHCI;

import ATADevices.ATAChannel;
import ATADevices.ATADisk;
import ATADevices.Enums.ATADeviceLocation;

import Common.Enums.ATAResult;

/**
 * Stand-in: a disk on an AHCI port, a hardware kind that no machine here has. Only the member
 * ATADiskBlockDevice calls is declared.
 */
public abstract class AHCIDisk extends ATADisk
{
	/**
	 * Subclasses pass the channel, location, id and identify data just as for any other ATADisk.
	 */
	protected AHCIDisk(ATAChannel channel, ATADeviceLocation location, int informationId, byte[] identifyData)
	{
		super(channel, location, informationId, identifyData);
	}

	/**
	 * Waits until the port is ready for a read or write.
	 */
	public abstract ATAResult WaitBeforeReadWrite();
}
