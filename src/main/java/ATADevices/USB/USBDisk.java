/*
 * Adds no members to ATADisk. Each subclass still supplies the sector I/O and identity methods,
 * and the constructor passes every argument on unchanged.
 */
package ATADevices.USB;

import ATADevices.ATAChannel;
import ATADevices.ATADisk;
import ATADevices.Enums.ATADeviceLocation;

/**
 * Stand-in: a disk behind a USB bridge, a hardware kind that no machine here has. Only its type is
 * used (ExFatFormatter tells it apart).
 */
public abstract class USBDisk extends ATADisk
{
	protected USBDisk(ATAChannel channel, ATADeviceLocation location, int informationId, byte[] identifyData)
	{
		super(channel, location, informationId, identifyData);
	}
}
