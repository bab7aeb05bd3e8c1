/*
 * The common base for what commands answer; every subclass reports a DiskResult.
 */
package Common;

import Common.Enums.DiskResult;

/**
 * What a disk command answers.
 */
public abstract class Result
{
	public abstract DiskResult DiskResult();
}
