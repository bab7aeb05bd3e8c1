/*
 * The transfer modes a read can ask for; in the read commands, only ioDMA turns on DMA.
 */
package ATADevices.Enums;

public enum IOMode
{
	ioPIO,
	ioDMA
}
