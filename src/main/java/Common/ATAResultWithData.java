/*
 * Pairs an ATA result with a number; IsTimeout is true only for ataTimeout.
 */
package Common;

import Common.Enums.ATAResult;

public class ATAResultWithData
{
	private final ATAResult __Result;
	private final long __Data;

	public ATAResultWithData(ATAResult result, long data)
	{
		__Result = result;
		__Data = data;
	}

	public boolean IsTimeout()
	{
		return __Result == ATAResult.ataTimeout;
	}
}
