/*
 * Presents an ATADiskBlockDevice as an IReadable of a fixed size given by the caller, throwing
 * ReadableATAResultException whenever the last read result is not Ok.
 */
package FileSystems.BlockDevice;

import Common.Enums.DiskResult;
import Common.IReadable;
import Common.ReadableATAResultException;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ATADiskReadable implements IReadable
{
	private final ATADiskBlockDevice __BlockDevice;
	private final long __Size;
	
	public ATADiskReadable(ATADiskBlockDevice blockDevice, long size)
	{
		__BlockDevice = blockDevice;
		__Size = size;
	}
	
	@Override
	public int Read(ByteBuffer buffer, long offset) throws IOException 
	{
		int prevPosition = buffer.position();
		__BlockDevice.read(offset, buffer);
		if (__BlockDevice.LastReadResult().DiskResult() != DiskResult.Ok) {
			throw new ReadableATAResultException(__BlockDevice.LastReadResult());
		}
		// Returns the number of bytes by which the read advanced the buffer position.
		return buffer.position() - prevPosition;
	}
	
	@Override
	public long Size() 
	{
		return __Size;
	}
}
