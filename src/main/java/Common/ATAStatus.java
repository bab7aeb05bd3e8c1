/*
 * Holds the ATA status and error bytes, which never change. Error is worked out once, from bit 0
 * of the status, when the object is built.
 */
package Common;

/**
 * An ATA status register with its error register.
 */
public class ATAStatus
{
	private static final byte ERR = 0x01;
	/**
	 * 0x50 has bit 0 clear, so ReadyStatus has Error false and an error byte of 0.
	 */
	private static final byte READY = 0x50;

	private final byte __Status;
	private final byte __Error;
	public final boolean Error;

	private ATAStatus(byte status, byte error)
	{
		__Status = status;
		__Error = error;
		Error = (status & ERR) != 0;
	}

	public static ATAStatus Create(byte status, byte error)
	{
		return new ATAStatus(status, error);
	}

	public static ATAStatus ReadyStatus()
	{
		return new ATAStatus(READY, (byte)0);
	}

	public byte StatusByte()
	{
		return __Status;
	}

	public byte ErrorByte()
	{
		return __Error;
	}
}
