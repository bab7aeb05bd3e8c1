/*
 * Stand-in for the fuse-jna library, which no package registry serves: a file system whose
 * callbacks a subclass overrides, mounted through jnr-fuse (which loads the host's libfuse2).
 * Only the callbacks FuseFsImpl implements are handed on.
 */
package net.fusejna.util;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import jnr.ffi.Pointer;
import net.fusejna.DirectoryFiller;
import net.fusejna.ErrorCodes;
import net.fusejna.StructFuseFileInfo;
import net.fusejna.StructStat;
import ru.serce.jnrfuse.FuseFillDir;
import ru.serce.jnrfuse.FuseStubFS;
import ru.serce.jnrfuse.struct.FileStat;
import ru.serce.jnrfuse.struct.FuseFileInfo;

public class FuseFilesystemAdapterFull
{
	/**
	 * One empty wrapper is shared by every callback and never carries the kernel's file info,
	 * unlike fuse-jna, which wraps the info of each call.
	 */
	private final StructFuseFileInfo.FileInfoWrapper __FileInfo = new StructFuseFileInfo.FileInfoWrapper();
	private File __MountPoint;

	private final FuseStubFS __Fs = new FuseStubFS()
	{
		@Override
		public int getattr(String path, FileStat stat)
		{
			return FuseFilesystemAdapterFull.this.getattr(path, new StructStat.StatWrapper(stat));
		}

		@Override
		public int readdir(String path, Pointer buf, FuseFillDir filter, long offset, FuseFileInfo fi)
		{
			return FuseFilesystemAdapterFull.this.readdir(path, new DirectoryFiller(buf, filter));
		}

		@Override
		public int read(String path, Pointer buf, long size, long offset, FuseFileInfo fi)
		{
			ByteBuffer buffer = ByteBuffer.allocate((int) size);
			int result = FuseFilesystemAdapterFull.this.read(path, buffer, size, offset, __FileInfo);
			if (result > 0) {
				buf.put(0, buffer.array(), 0, result);
			}
			return result;
		}

		@Override
		public int write(String path, Pointer buf, long size, long offset, FuseFileInfo fi)
		{
			ByteBuffer buffer = ByteBuffer.allocate((int) size);
			buf.get(0, buffer.array(), 0, (int) size);
			return FuseFilesystemAdapterFull.this.write(path, buffer, size, offset, __FileInfo);
		}

		@Override
		public int flush(String path, FuseFileInfo fi)
		{
			return FuseFilesystemAdapterFull.this.flush(path, __FileInfo);
		}

		@Override
		public int fsync(String path, int isdatasync, FuseFileInfo fi)
		{
			return FuseFilesystemAdapterFull.this.fsync(path, isdatasync, __FileInfo);
		}
	};

	public int getattr(String path, StructStat.StatWrapper stat)
	{
		return -ErrorCodes.ENOSYS();
	}

	public int read(String path, ByteBuffer buffer, long size, long offset, StructFuseFileInfo.FileInfoWrapper info)
	{
		return -ErrorCodes.ENOSYS();
	}

	public int write(String path, ByteBuffer buffer, long size, long offset, StructFuseFileInfo.FileInfoWrapper info)
	{
		return -ErrorCodes.ENOSYS();
	}

	public int readdir(String path, DirectoryFiller filler)
	{
		return -ErrorCodes.ENOSYS();
	}

	public int flush(String path, StructFuseFileInfo.FileInfoWrapper info)
	{
		return 0;
	}

	public int fsync(String path, int datasync, StructFuseFileInfo.FileInfoWrapper info)
	{
		return 0;
	}

	/**
	 * The mount's options, as FUSE command-line arguments.
	 */
	protected String[] getOptions()
	{
		return new String[0];
	}

	/**
	 * Mounts in one thread ("-s"): the callbacks are not called at once. Without blocking, the file
	 * system is served by a thread of its own.
	 */
	public void mount(File mountPoint, boolean blocking)
	{
		String[] options = getOptions();
		options = Arrays.copyOf(options, options.length + 1);
		options[options.length - 1] = "-s";
		__MountPoint = mountPoint;
		__Fs.mount(mountPoint.toPath(), blocking, false, options);
	}

	/**
	 * Detaches the mount (lazily, where a file in it is still held open) and waits until it is done.
	 */
	public void unmount() throws IOException
	{
		try {
			Process process = new ProcessBuilder("fusermount", "-u", "-z", __MountPoint.getAbsolutePath()).inheritIO().start();
			if (process.waitFor() != 0) throw new IOException("fusermount failed for " + __MountPoint);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}
}
