/*
 * One I/O direction at a byte offset, as DoRead and DoWrite carry it out; a failure arrives as an
 * IOException.
 */
package FileSystems.Fuse;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One direction of FuseFsImpl's I/O: moves the buffer's remaining bytes from or to the disk at
 * the byte offset.
 */
interface IDoReadWrite
{
	void io(long diskOffset, ByteBuffer buffer) throws IOException;
}
