/*
 * Presents a sector range of an ATA disk as a single file in the root of a FUSE file system, named
 * after the disk's model. File offsets are shifted by the range's starting LBA times 512 and
 * trimmed at the range's end. They are then passed to the DoRead or DoWrite helpers built over one
 * ATADiskBlockDevice, and the byte count is reported to the notifier. The write helper's
 * FlushCache runs before every read and on flush and fsync.
 */
package FileSystems.Fuse;

import ATADevices.ATADisk;

import Common.AtolaLogger;
import Common.Block;

import FileSystems.BlockDevice.ATADiskBlockDevice;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import net.fusejna.DirectoryFiller;
import net.fusejna.ErrorCodes;
import net.fusejna.StructFuseFileInfo;
import net.fusejna.StructStat;
import net.fusejna.types.TypeMode;
import net.fusejna.util.FuseFilesystemAdapterFull;

class FuseFsImpl extends FuseFilesystemAdapterFull
{
	final String Filename;
	private final DoWrite __IoWrite;
	private final DoRead __IoRead;
	private final Block __DeviceRange;
	private ATADiskFuseFS.IReadWriteNotification __Notifier;
	/**
	 * Seconds since the epoch, used for all three timestamps of the file.
	 */
	private final long __CreationTime = System.currentTimeMillis()/1000;
	
	FuseFsImpl(ATADisk disk, Block range, ATADiskFuseFS.IReadWriteNotification notifier)
	{
		final ATADiskBlockDevice blockDevice = new ATADiskBlockDevice(disk);
		Filename = File.separator + disk.Model();
		__IoWrite = new DoWrite(blockDevice);
		__IoRead = new DoRead(blockDevice);
		__DeviceRange = range;
		__Notifier = notifier;
	}

	protected String[] getOptions()
	{ return new String[] { "-o", "big_writes", "-o", "max_write=2097152" }; }
	

	void FlushCache() throws IOException
	{ __IoWrite.FlushCache(); }
	
	
	public int getattr(final String path, final StructStat.StatWrapper stat)
	{
		if(path.equals(File.separator))
		{
			stat.setMode(TypeMode.NodeType.DIRECTORY);
			return 0;
		}
		// The model-named file is the only entry under the root; any other path gets ENOENT.
		if (!path.equals(Filename)) return -ErrorCodes.ENOENT();

		try
		{
			// The reported size is the range length in bytes; for example, a Count of 2048 gives
			// 1048576.
			stat.setMode(TypeMode.NodeType.FILE).setAllTimesSec(__CreationTime).size(__DeviceRange.Count() * 512L);
			return 0;
		}
		catch(Throwable ex)
		{
			AtolaLogger.WriteError(ex);
			return -ErrorCodes.EIO();
		}
	}
	
	public int read(final String path, final ByteBuffer buffer, final long size, final long offset, final StructFuseFileInfo.FileInfoWrapper info)
	{
		try
		{
			__IoWrite.FlushCache();
			return ReadWrite(path, buffer, size, offset, __IoRead);
		}
		catch(Throwable e)
		{
			AtolaLogger.WriteError(e);
			return -ErrorCodes.EIO();
		}
	}

	public int write(final String path, final ByteBuffer buffer, final long size, final long offset, final StructFuseFileInfo.FileInfoWrapper wrapper)
	{
		try
		{ return ReadWrite(path, buffer, size, offset, __IoWrite); }
		catch(Throwable e)
		{
			AtolaLogger.WriteError(e);
			return -ErrorCodes.EIO();
		}
	}
	

	private int ReadWrite(final String path, final ByteBuffer buffer, final long size, final long offset, final IDoReadWrite io) throws IOException
	{
		if (!path.equals(Filename))
		return -ErrorCodes.ENOENT();
		// Requests whose buffer does not hold exactly size bytes are refused with ENOSYS.
		if (buffer.remaining() != size)
		return -ErrorCodes.ENOSYS();
		return TrimRequestDoReadWrite(offset, size, buffer, io);
	}
	private int TrimRequestDoReadWrite(long requestOffset, long requestSize, ByteBuffer requestBuffer, IDoReadWrite readWrite) throws IOException
	{
		// With a range starting at LBA 100 and a Count of 50, file offset 25000 maps to disk byte
		// 76200 and is trimmed to 600 bytes, the 25600-byte file length minus 25000. An offset of
		// 25600 or beyond returns 0, which reads as end of file.
		final long realDiskOffset = requestOffset + __DeviceRange.LBA() * 512L;
		final int trimmedSize = (int)Math.min(requestSize, __DeviceRange.Count() * 512L - requestOffset);
		if (trimmedSize <= 0) return 0;
		if(trimmedSize < requestSize)
		requestBuffer.limit(requestBuffer.position() + trimmedSize);
		readWrite.io(realDiskOffset, requestBuffer);
		// An identity comparison against the read helper chooses which notifier count to bump.
		if(readWrite == __IoRead)
		__Notifier.read(trimmedSize);
		else
		__Notifier.write(trimmedSize);
		return trimmedSize;
		
	}

	public int readdir(final String path, final DirectoryFiller filler)
	{
		// The single file is listed whatever directory path is asked for.
		filler.add( Filename);
		return 0;
	}

	public int flush(final String path, final StructFuseFileInfo.FileInfoWrapper info)
	{
		try
		{
			FlushCache();
			return 0;
		}
		catch(IOException ex)
		{
			AtolaLogger.WriteError(ex);
			return -ErrorCodes.EIO();
		}
	}

	public int fsync(String path, int datasync, StructFuseFileInfo.FileInfoWrapper info)
	{
		try
		{
			FlushCache();
			return 0;
		}
		catch(IOException ex)
		{
			AtolaLogger.WriteError(ex);
			return -ErrorCodes.EIO();
		}
	
	}


}
