package ATADevices.SCSI;

/**
 * A device configuration overlay identify sector. Only its type is used here.
 */
public class DeviceConfigurationIdentifySector
{
}
