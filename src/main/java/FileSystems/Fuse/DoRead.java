/*
 * Reads at a byte offset through the block device. A failed read becomes a
 * ReadableATAResultException that carries the block device's last read result.
 */
package FileSystems.Fuse;

import Common.Enums.DiskResult;
import Common.ReadableATAResultException;

import FileSystems.BlockDevice.ATADiskBlockDevice;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads through the block device; a failed disk read throws.
 */
class DoRead implements IDoReadWrite
{
	private final ATADiskBlockDevice __BlockDevice;

	DoRead(ATADiskBlockDevice blockDevice)
	{
		__BlockDevice = blockDevice;
	}

	@Override
	public void io(long diskOffset, ByteBuffer buffer) throws IOException
	{
		__BlockDevice.read(diskOffset, buffer);
		// The read call reports nothing itself; the verdict comes from LastReadResult, so Error,
		// Timeout or Aborted all throw.
		if (__BlockDevice.LastReadResult().DiskResult() != DiskResult.Ok) {
			throw new ReadableATAResultException(__BlockDevice.LastReadResult());
		}
	}
}
