/*
 * Lets a failed disk read travel as an IOException. The message names the DiskResult, and Result
 * gives back the whole result.
 */
package Common;

import java.io.IOException;

/**
 * A failed disk read, with the read's result.
 */
public class ReadableATAResultException extends IOException
{
	private final DiskResultWithData __Result;

	public ReadableATAResultException(DiskResultWithData result)
	{
		super("Disk read failed: " + result.DiskResult());
		__Result = result;
	}

	public DiskResultWithData Result()
	{
		return __Result;
	}
}
