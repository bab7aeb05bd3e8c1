/*
 * Holds a start LBA and a sector count, neither of which changes; Block(0, n) covers sectors 0 to
 * n - 1.
 */
package Common;

/**
 * A range of sectors: Count sectors from LBA on.
 */
public class Block
{
	private final long __LBA;
	private final long __Count;

	public Block(long lba, long count)
	{
		__LBA = lba;
		__Count = count;
	}

	public long LBA()
	{
		return __LBA;
	}

	public long Count()
	{
		return __Count;
	}
}
