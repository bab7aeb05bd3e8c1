/*
 * Holds the disk attached as master. The channel counts as having a device once SetMasterDevice
 * has been given a non-null disk.
 */
package ATADevices;

/**
 * The channel a disk is attached to.
 */
public class ATAChannel
{
	/**
	 * It is volatile so that a disk set on one thread is seen by WaitDeviceAttached on another.
	 */
	private volatile ATADisk __MasterDevice;

	public ATAChannel()
	{
	}

	public void SetMasterDevice(ATADisk disk)
	{
		__MasterDevice = disk;
	}

	public boolean WaitDeviceAttached()
	{
		return __MasterDevice != null;
	}
}
