/*
 * Mounts a new 8 MiB FileAtaDisk as one file through ATADiskFuseFS and checks both directions.
 * Bytes written to the file must reach the disk's sectors, and sectors written to the disk must
 * read back from the file. A notifier sums the bytes moved each way. Unmount must remove the
 * mount, and a first error LBA must shorten the file.
 */
package FileSystems.Fuse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ATADevices.ATAChannel;
import ATADevices.Enums.IOMode;

import Common.Helper;

import FileSystems.FileAtaDisk.FileAtaDisk;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 5: a FileAtaDisk as one file through FUSE (as root, with /dev/fuse).
 */
public class ATADiskFuseFSTest
{
	private final AtomicLong __Read = new AtomicLong();
	private final AtomicLong __Written = new AtomicLong();
	/**
	 * Sums the byte counts that the file system reports for each read and each write.
	 */
	private final ATADiskFuseFS.IReadWriteNotification __Notifier = new ATADiskFuseFS.IReadWriteNotification()
	{
		@Override
		public void read(int read)
		{
			__Read.addAndGet(read);
		}

		@Override
		public void write(int written)
		{
			__Written.addAndGet(written);
		}
	};
	private FileAtaDisk __Disk;

	@Before
	public void CreateDisk() throws Exception
	{
		Files.createDirectories(Paths.get("/dev/shm/Atola"));
		__Disk = new FileAtaDisk(new ATAChannel(), 8 << 20);
	}

	@After
	public void CloseDisk() throws Exception
	{
		__Disk.close();
	}

	@Test
	public void FileShowsTheDiskBothWays() throws Exception
	{
		byte[] sector = new byte[512];
		Arrays.fill(sector, (byte) 0x3c);
		__Disk.WriteSectors(sector, 100, 1);
		ATADiskFuseFS fuseFs = new ATADiskFuseFS(__Disk, Helper.GetTempDir(), __Notifier);
		try
		{
			assertEquals("RamAtaDisk", fuseFs.FilePathAbsolute.getFileName().toString());
			assertEquals(8 << 20, Files.size(fuseFs.FilePathAbsolute));
			byte[] data = new byte[3000];
			Arrays.fill(data, (byte) 0xa7);
			try (FileChannel file = FileChannel.open(fuseFs.FilePathAbsolute, StandardOpenOption.READ, StandardOpenOption.WRITE))
			{
				// Bytes 700..3699 fall in sectors 1..7; force makes them reach the disk before it
				// is read directly.
				file.write(ByteBuffer.wrap(data), 700);
				file.force(true);
				byte[] stored = __Disk.ReadSectors(1, 8, IOMode.ioPIO, 20000).Buffer().array();
				// Sectors 1..8 start at byte 512, so file offset 700 is index 188; index 187,
				// which is byte 699, must stay 0.
				assertArrayEquals(data, Arrays.copyOfRange(stored, 700 - 512, 700 - 512 + data.length));
				assertEquals(0, stored[700 - 513]);

				ByteBuffer read = ByteBuffer.allocate(data.length);
				file.read(read, 700);
				assertArrayEquals(data, read.array());
				read = ByteBuffer.allocate(512);
				file.read(read, 100 * 512);
				assertArrayEquals(sector, read.array());
			}
			assertEquals(data.length, __Written.get());
			// Reads of 3000 and 512 bytes set only a floor, since the kernel may read more than
			// was asked.
			assertEquals(true, __Read.get() >= data.length + 512);
		}
		finally
		{
			fuseFs.unmount();
		}
		// After unmount, the directory holding the file must be gone and no longer listed as a
		// mount.
		assertFalse(Files.exists(fuseFs.FilePathAbsolute.getParent()));
		assertFalse(Files.readString(Paths.get("/proc/self/mountinfo")).contains(fuseFs.FilePathAbsolute.getParent().toString()));
	}

	@Test
	public void FirstErrorLbaShortensTheFile() throws Exception
	{
		ATADiskFuseFS fuseFs = new ATADiskFuseFS(__Disk, Helper.GetTempDir(), __Notifier, 1000);
		try
		{
			// 1000 sectors × 512 = 512000 bytes.
			assertEquals(1000 * 512, Files.size(fuseFs.FilePathAbsolute));
		}
		finally
		{
			fuseFs.unmount();
		}
	}
}
