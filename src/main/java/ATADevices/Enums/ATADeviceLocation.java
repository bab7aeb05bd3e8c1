/*
 * The two positions a disk can take on a channel.
 */
package ATADevices.Enums;

public enum ATADeviceLocation
{
	dlMaster,
	dlSlave
}
