/*
 * Returns a read's data and its verdict together; DiskResult answers from the kept read result.
 */
package Common.Buffers;

import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Result;

import java.nio.ByteBuffer;

/**
 * The sectors a read brought, with that read's result.
 */
public class CopyBuffer extends Result
{
	/**
	 * The buffer is kept as it was given, with the position and limit its maker set;
	 * ReadSectorsCommandSimple passes it cleared.
	 */
	private final ByteBuffer __Buffer;
	private final DiskResultWithData __ReadResult;

	public CopyBuffer(ByteBuffer buffer, DiskResultWithData readResult)
	{
		__Buffer = buffer;
		__ReadResult = readResult;
	}

	public ByteBuffer Buffer()
	{
		return __Buffer;
	}

	@Override
	public DiskResult DiskResult()
	{
		return __ReadResult.DiskResult();
	}
}
