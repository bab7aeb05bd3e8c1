/*
 * Mounts a FUSE file system in a new temporary folder, built over a Block range of the disk. The
 * notifier hears each byte count. Call unmount to write pending data, leave the mount and remove
 * the folder, in that order.
 */
package FileSystems.Fuse;

import ATADevices.ATADisk;

import Common.Block;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Shows a disk, or its first sectors, as one file named after the disk's model in a new FUSE
 * mount under a temporary folder.
 */
public class ATADiskFuseFS
{
	/**
	 * Hears the byte counts read from and written to the file.
	 */
	public interface IReadWriteNotification
	{
		void read(int read);

		void write(int written);
	}

	public final Path FilePathAbsolute;
	private final Path __MountPoint;
	private final FuseFsImpl __Fs;

	public ATADiskFuseFS(ATADisk disk, String tempDir, IReadWriteNotification notifier) throws IOException
	{
		// Shows the whole disk, using the sector count as the end of the range.
		this(disk, tempDir, notifier, disk.SectorCount());
	}

	/**
	 * Shows sectors 0 to firstErrorLba - 1 only.
	 */
	public ATADiskFuseFS(ATADisk disk, String tempDir, IReadWriteNotification notifier, long firstErrorLba) throws IOException
	{
		// The folder gets the prefix and a random suffix inside tempDir.
		__MountPoint = Files.createTempDirectory(Paths.get(tempDir), "ATADiskFuseFS-");
		__Fs = new FuseFsImpl(disk, new Block(0, firstErrorLba), notifier);
		__Fs.mount(__MountPoint.toFile(), false);
		// The file sits directly in the mount folder.
		FilePathAbsolute = __MountPoint.resolve(disk.Model());
	}

	/**
	 * Writes what is pending, unmounts and removes the folder.
	 */
	public void unmount() throws IOException
	{
		// Flushing comes before unmounting so that pending writes still reach the disk.
		// Files.delete throws on a folder that is not empty, so it can only succeed after the
		// unmount.
		__Fs.FlushCache();
		__Fs.unmount();
		Files.delete(__MountPoint);
	}
}
