/*
 * The last read and write results of a layered disk are its own ATADisk fields, not the underlying
 * disk's. A caller therefore sees only results set on this object, even though every identity and
 * control call reaches the disk below.
 */
package ATADevices;

import ATADevices.Enums.ATADeviceLocation;

/**
 * A disk made over another disk: the channel, ids, handle, LBA48 support and abort state are the
 * underlying disk's, the model is the given name.
 */
public abstract class ComplexAtaDisk extends ATADisk
{
	protected final ATADisk __UnderlyingDisk;
	private final String __Name;

	protected ComplexAtaDisk(ATADisk underlying, String name)
	{
		// The disk always counts as master with empty identify data, whatever the underlying
		// disk's own location.
		super(underlying.Channel(), ATADeviceLocation.dlMaster, underlying.GetInformationId(), new byte[0]);
		__UnderlyingDisk = underlying;
		__Name = name;
	}

	@Override
	public String Model()
	{
		return __Name;
	}

	@Override
	public int DeviceHandle()
	{
		return __UnderlyingDisk.DeviceHandle();
	}

	@Override
	public int OSDeviceId()
	{
		return __UnderlyingDisk.OSDeviceId();
	}

	@Override
	public boolean LBA48Supported()
	{
		return __UnderlyingDisk.LBA48Supported();
	}

	@Override
	public boolean IsAborted()
	{
		return __UnderlyingDisk.IsAborted();
	}

	@Override
	public void CancelAbortCurrentOperation()
	{
		// Clears the abort on the underlying disk, so every disk layered on it sees the change
		// through IsAborted.
		__UnderlyingDisk.CancelAbortCurrentOperation();
	}

	@Override
	public void Close(int deviceId)
	{
		// The given device id is passed through unchanged, so closing this disk closes the
		// underlying one.
		__UnderlyingDisk.Close(deviceId);
	}
}
