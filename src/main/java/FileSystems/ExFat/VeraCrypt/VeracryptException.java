/*
 * Marks a volume that could not be opened. As an ATADeviceException, it is caught along with other
 * disk errors.
 */
package FileSystems.ExFat.VeraCrypt;

import ATADevices.ATADeviceException;

/**
 * A VeraCrypt volume that cannot be opened: a wrong password, a broken header or an unsupported
 * layout.
 */
public class VeracryptException extends ATADeviceException
{
  public VeracryptException(String message)
  {
    super(message);
  }
}
