/*
 * Gathers sequential writes before they reach the block device. A write that starts where the
 * cache ends is appended; any other write first flushes the cache. A full cache flushes at once,
 * and a failed flush throws an IOException naming the cache's start offset.
 */
package FileSystems.Fuse;

import Common.Enums.DiskResult;

import FileSystems.BlockDevice.ATADiskBlockDevice;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Holds pending writes: writes that follow on from each other gather in one cache of at most
 * 2 MiB (the most a VeracryptDisk takes at once), which goes to the block device when a write
 * does not follow on, when it is full and on FlushCache.
 */
class DoWrite implements IDoReadWrite
{
	private static final int CACHE_SIZE = 2097152;

	private final ATADiskBlockDevice __BlockDevice;
	/**
	 * A direct buffer whose position is the count of cached bytes.
	 */
	private final ByteBuffer __Cache = ByteBuffer.allocateDirect(CACHE_SIZE);
	/**
	 * The disk offset of the cache's first byte.
	 */
	private long __CacheOffset;

	DoWrite(ATADiskBlockDevice blockDevice)
	{
		__BlockDevice = blockDevice;
	}

	@Override
	public void io(long diskOffset, ByteBuffer buffer) throws IOException
	{
		// Example: a cache that starts at 4096 and holds 1024 bytes accepts a write at 5120; a
		// write at 8192 flushes it first.
		if (__Cache.position() > 0 && diskOffset != __CacheOffset + __Cache.position()) {
			FlushCache();
		}
		while (buffer.hasRemaining())
		{
			if (__Cache.position() == 0) {
				// An empty cache starts at the current offset. The loop advances that offset, so a
				// write split across flushes keeps the right offsets.
				__CacheOffset = diskOffset;
			}
			int length = Math.min(buffer.remaining(), __Cache.remaining());
			ByteBuffer part = buffer.duplicate();
			// A duplicate limited to length copies only what fits, without touching the caller's
			// limit. Example: a 3 MiB write into an empty cache fills 2 MiB and flushes, and the
			// last 1 MiB starts a new cache at the offset plus 2097152.
			part.limit(part.position() + length);
			__Cache.put(part);
			buffer.position(buffer.position() + length);
			diskOffset += length;
			if (!__Cache.hasRemaining()) {
				FlushCache();
			}
		}
	}

	void FlushCache() throws IOException
	{
		if (__Cache.position() == 0) return;
		// flip sets position 0 and a limit at the cached length for the write.
		__Cache.flip();
		try {
			__BlockDevice.write(__CacheOffset, __Cache);
		}
		finally {
			// The cache is cleared whether or not the write returns normally, so a failed flush is
			// not retried.
			__Cache.clear();
		}
		// The verdict comes from LastWriteResult after the call.
		if (__BlockDevice.LastWriteResult().DiskResult() != DiskResult.Ok) {
			throw new IOException(String.format("Disk write at offset %d failed: %s", __CacheOffset, __BlockDevice.LastWriteResult().DiskResult()));
		}
	}
}
