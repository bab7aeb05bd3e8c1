/*
 * Checks ATADiskBlockDevice and ATADiskReadable over a new 32 MiB FileAtaDisk made before each
 * test and closed after it. Data written through one layer is read back through another, and every
 * layer must fail on ranges that cross the disk's last sector.
 */
package FileSystems.BlockDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import ATADevices.ATAChannel;
import ATADevices.Enums.IOMode;

import Common.Enums.DiskResult;
import Common.ReadableATAResultException;

import FileSystems.FileAtaDisk.FileAtaDisk;

import de.waldheinz.fs.FileSystem;
import de.waldheinz.fs.FileSystemFactory;
import de.waldheinz.fs.FsFile;
import de.waldheinz.fs.fat.SuperFloppyFormatter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 1 to 3: the block device and the readable over a FileAtaDisk.
 */
public class ATADiskBlockDeviceTest
{
	private FileAtaDisk __Disk;
	private ATADiskBlockDevice __Device;

	@Before
	public void CreateDisk() throws Exception
	{
		Files.createDirectories(Paths.get("/dev/shm/Atola"));
		// 32 << 20 bytes is 32 MiB, which is 65536 sectors of 512 bytes.
		__Disk = new FileAtaDisk(new ATAChannel(), 32 << 20);
		__Device = new ATADiskBlockDevice(__Disk);
	}

	@After
	public void CloseDisk() throws Exception
	{
		__Disk.close();
	}

	@Test
	public void FatFileSystemKeepsAFileAcrossOpens() throws Exception
	{
		byte[] text = "a file on a FAT file system".getBytes(StandardCharsets.US_ASCII);
		// FAT goes straight onto the device with no partition table; close flushes it so that the
		// reopen below sees the file.
		FileSystem fs = SuperFloppyFormatter.get(__Device).setVolumeLabel("TEST").format();
		fs.getRoot().addFile("hello.txt").getFile().write(0, ByteBuffer.wrap(text));
		fs.close();

		// The true argument asks fat32-lib for a read-only open.
		FsFile file = FileSystemFactory.create(__Device, true).getRoot().getEntry("hello.txt").getFile();
		ByteBuffer read = ByteBuffer.allocate((int) file.getLength());
		file.read(0, read);
		assertArrayEquals(text, read.array());
	}

	@Test
	public void UnalignedWriteLandsOnTheRightBytesOfThreeSectors() throws Exception
	{
		byte[] data = new byte[1024];
		// Values run from 1 to 251 and are never 0, so bytes the write did not touch stay 0 and
		// stand out.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i % 251 + 1);
		ByteBuffer source = ByteBuffer.wrap(data);
		// The write covers bytes 2660 to 3683: sector 5 from its byte 100, all of sector 6, and
		// the first 100 bytes of sector 7.
		__Device.write(5 * 512 + 100, source);
		assertEquals(DiskResult.Ok, __Device.LastWriteResult().DiskResult());
		assertEquals(data.length, source.position());

		ByteBuffer sectors = __Disk.ReadSectors(5, 3, IOMode.ioPIO, 20000).Buffer();
		byte[] expected = new byte[3 * 512];
		System.arraycopy(data, 0, expected, 100, data.length);
		// Bytes 0..99 of sector 5 and bytes 100..511 of sector 7 must stay zero.
		assertArrayEquals(expected, Arrays.copyOf(sectors.array(), expected.length));

		ByteBuffer read = ByteBuffer.allocate(data.length);
		__Device.read(5 * 512 + 100, read);
		assertArrayEquals(data, read.array());
	}

	@Test
	public void ReadableReadsTheDiskAndThrowsPastItsEnd() throws Exception
	{
		byte[] sector = new byte[512];
		Arrays.fill(sector, (byte) 0x5a);
		assertEquals(DiskResult.Ok, __Disk.WriteSectors(sector, 10, 1).DiskResult());
		ATADiskReadable readable = new ATADiskReadable(__Device, __Device.getSize());

		ByteBuffer buffer = ByteBuffer.allocate(512);
		assertEquals(512, readable.Read(buffer, 10 * 512));
		assertArrayEquals(sector, buffer.array());
		// A 512-byte read that starts 256 bytes before the end runs past it, and it must throw
		// rather than return a short count.
		assertThrows(ReadableATAResultException.class, () -> readable.Read(ByteBuffer.allocate(512), __Device.getSize() - 256));
	}

	@Test
	public void RangesPastTheDiskEndFail() throws Exception
	{
		long last = __Disk.SectorCount() - 1;
		// Sectors last and last + 1 reach one sector past the end, so the read and the write both
		// fail, while the last sector alone still reads.
		assertEquals(-1, __Disk.DoReadSectors(ByteBuffer.allocate(1024), 0, false, false, last, 2, 20000));
		assertEquals(DiskResult.Error, __Disk.WriteSectors(new byte[1024], last, 2).DiskResult());
		assertEquals(DiskResult.Ok, __Disk.ReadSectors(last, 1, IOMode.ioPIO, 20000).DiskResult());

		__Device.write(__Device.getSize() - 256, ByteBuffer.allocate(512));
		// The device write returns normally; its failure shows only in the kept result.
		assertEquals(DiskResult.Error, __Device.LastWriteResult().DiskResult());
	}
}
