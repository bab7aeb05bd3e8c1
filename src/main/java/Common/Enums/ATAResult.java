/*
 * The outcomes of an ATA wait: success or timeout.
 */
package Common.Enums;

public enum ATAResult
{
	ataOk,
	ataTimeout
}
