/*
 * Formats a file-backed disk, then checks the result. It reads sectors back through a block device
 * and prints the file system name found in the boot sector.
 */
package Examples;

import ATADevices.ATAChannel;

import FileSystems.BlockDevice.ATADiskBlockDevice;
import FileSystems.BlockDevice.ATADiskReadable;
import FileSystems.ExFat.Format.ExFatFormatter;
import FileSystems.FileAtaDisk.FileAtaDisk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Formats a new FileAtaDisk of SIZE_MIB as exFAT: FormatExample SIZE_MIB LABEL [PASSWORD]. With a
 * password, the exFAT goes in a VeraCrypt volume, whose data area starts at sector 256. Runs as
 * root from stubs/, with stubs/executables first in PATH.
 */
public class FormatExample
{
	public static void main(String[] args) throws Exception
	{
		// Creates the folder first; createDirectories does nothing when the folder already exists.
		Files.createDirectories(Paths.get("/dev/shm/Atola"));
		String password = args.length > 2 ? args[2] : null;
		// The size argument is in MiB; shifting by 20 turns 64 into 67108864 bytes.
		// try-with-resources closes the disk on the way out.
		try (FileAtaDisk disk = new FileAtaDisk(new ATAChannel(), Long.parseLong(args[0]) << 20))
		{
			System.out.println("Format: " + ExFatFormatter.Format(disk, args[1], password, 8, 0));

			ATADiskBlockDevice device = new ATADiskBlockDevice(disk);
			ATADiskReadable readable = new ATADiskReadable(device, device.getSize());
			long bootLba = 256;
			if (password == null)
			{
				// The first LBA of GPT partition 1, in its entry at LBA 2.
				ByteBuffer firstLba = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
				// The GPT entry table starts at LBA 2, and each entry keeps its first LBA at byte
				// 32. The offset assumes 512-byte sectors.
				readable.Read(firstLba, 2 * 512 + 32);
				// getLong(0) reads from index 0, wherever Read left the position.
				bootLba = firstLba.getLong(0);
			}
			ByteBuffer name = ByteBuffer.allocate(8);
			// The exFAT boot sector keeps its eight-byte file system name at offset 3.
			readable.Read(name, bootLba * 512 + 3);
			// trim removes the name's padding spaces.
			System.out.println("File system at LBA " + bootLba + ": " + new String(name.array(), StandardCharsets.US_ASCII).trim());
		}
		// The JDK's process reaper thread outlives the commands run for a while; the example ends here.
		System.exit(0);
	}
}
