/*
 * A byte-addressed source with a known size. Read fills a buffer starting at a byte offset and
 * answers how many bytes it read.
 */
package Common;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface IReadable
{
	/**
	 * Reads the buffer's remaining bytes from the offset on and answers how many were read.
	 */
	int Read(ByteBuffer buffer, long offset) throws IOException;

	long Size();
}
