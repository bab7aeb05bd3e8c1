/*
 * Formats a new 64 MiB FileAtaDisk with ExFatFormatter and checks the raw sectors: the GPT header,
 * the first partition entry, the exFAT boot sector and its volume label. Abort is tried once after
 * a format has finished and once from another thread in the middle of a format, where Format must
 * return false and both GPT copies must be zeroed.
 */
package FileSystems.ExFat.Format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ATADevices.ATAChannel;
import ATADevices.Enums.IOMode;

import FileSystems.FileAtaDisk.FileAtaDisk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 6 and 7 on a 64 MiB FileAtaDisk, as root, run from stubs/ with its stand-ins in PATH.
 */
public class ExFatFormatterTest
{
	private FileAtaDisk __Disk;

	@Before
	public void CreateDisk() throws Exception
	{
		Files.createDirectories(Paths.get("/dev/shm/Atola"));
		__Disk = new FileAtaDisk(new ATAChannel(), 64 << 20);
	}

	@After
	public void CloseDisk() throws Exception
	{
		__Disk.close();
	}

	private ByteBuffer Sectors(long lba, int count) throws Exception
	{
		return __Disk.ReadSectors(lba, count, IOMode.ioPIO, 20000).Buffer().order(ByteOrder.LITTLE_ENDIAN);
	}

	private static String Text(ByteBuffer buffer, int offset, int length)
	{
		byte[] bytes = new byte[length];
		buffer.get(offset, bytes);
		return new String(bytes, StandardCharsets.US_ASCII);
	}

	/**
	 * The volume label entry (type 0x83) of the root directory of the exFAT file system whose boot
	 * sector is at the LBA.
	 */
	private String ExfatLabel(long bootLba) throws Exception
	{
		ByteBuffer boot = Sectors(bootLba, 1);
		// Boot-sector offsets 88, 96 and 109 hold the cluster heap offset, the root directory's
		// first cluster and the sectors-per-cluster shift. Clusters are numbered from 2, so root
		// cluster 4 with shift 3 starts 16 sectors into the heap.
		long rootLba = bootLba + boot.getInt(88) + ((long) (boot.getInt(96) - 2) << boot.get(109));
		ByteBuffer root = Sectors(rootLba, 1);
		// Only the root's first sector, 16 entries of 32 bytes, is searched; the method gives null
		// if no label entry is there.
		for (int entry = 0; entry < 512; entry += 32)
		{
			if ((root.get(entry) & 0xff) == 0x83) {
				byte[] name = new byte[root.get(entry + 1) * 2];
				root.get(entry + 2, name);
				return new String(name, StandardCharsets.UTF_16LE);
			}
		}
		return null;
	}

	@Test
	public void PlainFormatMakesGptAndExfatAndIsForgottenAfter() throws Exception
	{
		assertTrue(ExFatFormatter.Format(__Disk, "US$1", null, 8, 0));
		assertEquals("EFI PART", Text(Sectors(1, 1), 0, 8));
		ByteBuffer partition = Sectors(2, 1);
		long first = partition.getLong(32);
		// Offsets 32 and 40 of the entry are its first and its inclusive last LBA: 131072 − 34 =
		// 131038, which leaves the final 33 sectors for the backup GPT.
		assertEquals(__Disk.SectorCount() - 34, partition.getLong(40));
		assertEquals("EXFAT   ", Text(Sectors(first, 1), 3, 8));
		assertEquals("US$1", ExfatLabel(first));

		assertEquals(0, ExFatFormatter.Progress(__Disk));
		ExFatFormatter.Abort(__Disk);
		assertEquals("EFI PART", Text(Sectors(1, 1), 0, 8));
	}

	@Test
	public void ProgressRisesAndAbortStopsTheFormatAndWipesTheGpt() throws Exception
	{
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<Boolean> format = executor.submit(() -> ExFatFormatter.Format(__Disk, "ABORTED", null, 8, 0));
		// Spins until the format reports progress, and the format must not finish before it does.
		while (ExFatFormatter.Progress(__Disk) == 0) {
			assertFalse(format.isDone());
		}
		ExFatFormatter.Abort(__Disk);
		assertFalse(format.get());
		executor.shutdown();
		// The primary GPT (34 sectors from LBA 0) and the backup (the last 33 sectors) must both
		// be zero.
		assertArrayEquals(new byte[34 * 512], Sectors(0, 34).array());
		assertArrayEquals(new byte[33 * 512], Sectors(__Disk.SectorCount() - 33, 33).array());
	}

	@Test
	public void FirstErrorLbaEndsThePartitionBeforeIt() throws Exception
	{
		assertTrue(ExFatFormatter.Format(__Disk, "SHORT", null, 8, 100000));
		ByteBuffer partition = Sectors(2, 1);
		// A first error LBA of 100000 ends the partition as if the disk had 100000 sectors, so its
		// last LBA is 99966.
		assertEquals(100000 - 34, partition.getLong(40));
		assertEquals("EXFAT   ", Text(Sectors(partition.getLong(32), 1), 3, 8));
	}

	@Test
	public void EncryptedFormatPutsExfatInTheVolumeDataArea() throws Exception
	{
		assertTrue(ExFatFormatter.Format(__Disk, "SECRET", "a password", 8, 0));
		// With a password, the exFAT boot sector is found at LBA 256.
		assertEquals("EXFAT   ", Text(Sectors(256, 1), 3, 8));
		assertEquals("SECRET", ExfatLabel(256));
	}
}
