/*
 * Formats an ATADisk as exFAT, optionally inside a VeraCrypt volume. It wipes the old partition
 * tables, exposes the disk as a file through ATADiskFuseFS, attaches that file to loop devices and
 * runs shell tools against them. Each Format call runs on its own single-thread executor and
 * registers its formatter in a static map, so Abort and Progress can reach the running job from
 * another thread. Progress comes from bytes counted by the FUSE write notification. Clean-up runs
 * in reverse order: dismount VeraCrypt, remove the mapping, detach the loop device, then unmount
 * FUSE.
 */
package FileSystems.ExFat.Format;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.USB.USBDisk;

import Common.AtolaLogger;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Pair;
import Common.ShellHelper;
import Common.ShellResult;

import FileSystems.ExFat.VeraCrypt.VeracryptDisk;
import FileSystems.Fuse.ATADiskFuseFS;

import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExFatFormatter 
{
	/**
	 * The path is relative to the process working directory.
	 */
	public static final String VERACRYPT_PATH = "./executables/veracrypt";
	
	/**
	 * Holds an entry only while Format for that disk is running.
	 */
	private static ConcurrentHashMap<ATADisk, ExFatFormatter> __DiskMap = 
			new ConcurrentHashMap<ATADisk, ExFatFormatter>();
	
	private ExecutorService __Executor;
	private ReadWriteNotification __Notification = new ReadWriteNotification();

	private ExFatFormatter(ExecutorService executor)
	{
		__Executor = executor;
	}
	
	/**
	 * Blocks until formatting ends and returns false for disks whose sector size is not 512, or on
	 * any failure, interruption or cancellation surfaced by future.get.
	 */
	public static boolean Format(
			ATADisk disk, 
			final String label,
			final String encryptionPassword,
			final int sectorsPerCluster,
			final long firstErrorLba)
	{
		if (disk.SectorSize() != 512) return false;
		
		ExecutorService executor = Executors.newSingleThreadExecutor();
		ExFatFormatter formatter = new ExFatFormatter(executor);
		// Registered before submitting, so Abort and Progress can find the job as soon as it
		// starts.
		__DiskMap.put(disk, formatter);
		Future<Boolean> future = executor.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return formatter.FormatInternal(disk, label, encryptionPassword, sectorsPerCluster, firstErrorLba);
			}
		});

		try {
			return future.get();
		} catch (Throwable e) {
			AtolaLogger.WriteError(e);
			return false;
		} finally {
			executor.shutdown();
			// The two-argument remove only unregisters this formatter, never one that a later call
			// registered for the same disk.
			__DiskMap.remove(disk, formatter);
		}
	}
	
	/**
	 * Does nothing when no format is running for the disk. Otherwise it interrupts the job and,
	 * after it finishes, zeroes the partition tables again.
	 */
	public static void Abort(ATADisk disk)
	{
		ExFatFormatter formatter = __DiskMap.get(disk);
		if (formatter != null) {
			formatter.Abort();
			try {
				// Waits for the format's clean-up, whose last writes through FUSE would land after the wipe.
				formatter.__Executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
				formatter.WipeOldGpt(disk);
			} catch (Throwable e) {
				AtolaLogger.WriteError(e);
			}
		}
	}
	
	public static int Progress(ATADisk disk)
	{
		ExFatFormatter formatter = __DiskMap.get(disk);
		if (formatter != null) {
			final long BYTES_TO_WRITE = 33_765_000;
			// Example: 16,882,500 bytes written gives round(50.0), which is 50, and the result is
			// capped at 100.
			int progress = (int) Math.round(100 * (double)formatter.__Notification.TotalBytesWritten / BYTES_TO_WRITE);
			if (progress >= 100) return 100;
			return progress;
		}
		return 0;
	}
	
	private void Abort()
	{
		__Executor.shutdownNow();
	}
	
    /**
     * With 512-byte sectors this writes 17,408 zero bytes at LBA 0 and 16,896 zero bytes at
     * SectorCount-33. A failed write is only tolerated when CheckHiddenSmartWareArea returns true.
     */
    private void WipeOldGpt(ATADisk disk) throws ATADeviceException, IOException
    {
    	final int GPT_SIZE = 33;
    	final int MBR_SIZE = 1; 
    	byte[] gptMbr = new byte[disk.SectorSize() * (MBR_SIZE + GPT_SIZE)];
    	byte[] gpt = new byte[disk.SectorSize() * GPT_SIZE];
    	
    	DiskResultWithData result = disk.WriteSectors(gptMbr, 0, gptMbr.length/disk.SectorSize());
    	if (result.DiskResult() != DiskResult.Ok && CheckHiddenSmartWareArea(disk) == false) {
    		throw new IOException(String.format(
    				"Error wiping old GPT. (%d, %d) error: %s", 
    				0, 
    				gptMbr.length/disk.SectorSize(), 
    				result.DiskResult().toString()));
    	}
    	result = disk.WriteSectors(gpt, disk.SectorCount() - GPT_SIZE, GPT_SIZE);
    	if (result.DiskResult() != DiskResult.Ok && CheckHiddenSmartWareArea(disk) == false) {
    		throw new IOException(String.format(
    				"Error wiping old GPT. (%d, %d) error: %s",
    				disk.SectorCount() - GPT_SIZE,
    				GPT_SIZE,
    				result.DiskResult().toString()));
    	}
    }
    
    /**
     * Returns true only for a USBDisk whose channel reports WaitDeviceAttached. For every other
     * disk a wipe error is thrown.
     */
    private boolean CheckHiddenSmartWareArea(ATADisk disk)
    {
    	if (disk instanceof USBDisk) 
    	{
    		return disk.Channel().WaitDeviceAttached();
    	}
    	return false;
    }
	
	private class ReadWriteNotification implements ATADiskFuseFS.IReadWriteNotification
	{
		/**
		 * Volatile so that Progress, called on another thread, sees the count written on the
		 * formatting thread.
		 */
		private volatile long TotalBytesWritten = 0;
		
		@Override
		public void read(int read) {
		}

		@Override
		public void write(int written) {
			TotalBytesWritten += written;
		}
	}
	
	private void ClearLoop(String loopDevice) throws IOException
	{
		// Uses Run, so a failing detach is ignored, and SIGKILL after 2 seconds keeps a hung
		// losetup from blocking clean-up.
		Run("timeout -s SIGKILL 2 losetup -d %s", loopDevice);
	}
	
	private boolean FormatInternal(
			ATADisk disk, 
			String label,
			String encryptionPassword,
			int sectorsPerCluster,
			long firstErrorLba)
	{
		ATADiskFuseFS fuseFs = null;
		String loopDevice = null;
		String loopDevicePartition = null;
		try 
		{
			WipeOldGpt(disk);
			 
			// The error LBA is passed to the FUSE layer only when it is positive.
			if (firstErrorLba > 0) {
				fuseFs = new ATADiskFuseFS(disk, Helper.GetTempDir(), this.__Notification, firstErrorLba);
			}
			else {
				fuseFs = new ATADiskFuseFS(disk, Helper.GetTempDir(), this.__Notification);
			}
			
			// Without a password, a GPT partition is created and formatted. With one, the whole
			// loop device becomes a VeraCrypt volume and its mapped device is formatted.
			if (encryptionPassword == null) 
			{
				Pair<String, String> pair = 
						CreateGPTPartitionWholeDisk(fuseFs.FilePathAbsolute.toString());
				loopDevicePartition = pair.GetFirst();
				loopDevice = pair.GetSecond();
				
				FormatExfat(label, sectorsPerCluster, loopDevicePartition);
			}
			else
			{
				loopDevice = RunOrThrow("losetup -f --show \"%s\"", 
						fuseFs.FilePathAbsolute.toString()).TrimmedOutput();
				String encryptedDevice = EncryptWithVeracrypt(loopDevice, encryptionPassword);
				FormatExfat(label, sectorsPerCluster, encryptedDevice);
			}
			return true;
		} 
		catch (Throwable e) 
		{
			AtolaLogger.WriteError(e);
			return false;
		}
		finally 
		{
			// A failure in this clean-up returns false, which overrides a true result from the try
			// block.
			try 
			{
				if (encryptionPassword != null) {
					RunOrThrow("%s -d", VERACRYPT_PATH);
				}
				if (loopDevicePartition != null) {
					// loopDevicePartition is the /dev/mapper path returned by
					// ExtractFromKpartxOutput.
					Run("timeout -s SIGKILL 2 dmsetup remove " + loopDevicePartition);
				}
				if (loopDevice != null) {
					ClearLoop(loopDevice);
				}
				if (fuseFs != null) {
					fuseFs.unmount();
				}
			} catch (Throwable e) {
				AtolaLogger.WriteError(e);
				return false;
			}
		}
	}
	
	/**
	 * Inserts the parameters into a shell command line, and on a nonzero exit code logs the
	 * command with its output and throws an IOException with no message.
	 */
	private ShellResult RunOrThrow(String format, Object... params) throws IOException
	{
		String cmd = String.format(format, params);
		ShellResult res = ShellHelper.RunShellCommandFull(cmd);
		if (res.ExitCode() != 0)
		{
			AtolaLogger.WriteError(cmd + "\n" + res.Output());
			throw new IOException();
		}
		return res;
	}
	
	private ShellResult RunOrThrow(List<String> command) throws IOException
	{
		return RunOrThrowHidingSecret(null, command);
	}
	
	// Same as RunOrThrow, but keeps the given secret out of the error log
	private ShellResult RunOrThrowHidingSecret(String secret, List<String> command) throws IOException
	{
		String cmd = String.join(" ", command);
		ShellResult res = ShellHelper.RunCommandFull(command);
		if (res.ExitCode() != 0)
		{
			// Every occurrence of the secret in the logged command is replaced with ***.
			String logged = (secret == null || secret.isEmpty()) ? cmd : cmd.replace(secret, "***");
			AtolaLogger.WriteError(logged + "\n" + res.Output());
			throw new IOException();
		}
		return res;
	}
	
	/**
	 * Success is judged by the expected text appearing in the output, not by the exit code.
	 */
	private void RunOrThrowCheckOutput(String cmd, String mustContainText) throws IOException
	{
		ShellResult res = ShellHelper.RunShellCommandFull(cmd);
		if (res.Output().contains(mustContainText) == false)
		{
			AtolaLogger.WriteError(cmd + "\n" + res.Output());
			throw new IOException();
		}
	}
	
	/**
	 * Ignores the exit code, and is used for clean-up steps whose failure must not stop the rest.
	 */
	private ShellResult Run(String format, Object... params)
	{
		String cmd = String.format(format, params);
		return ShellHelper.RunShellCommandFull(cmd);
	}
	
	/**
	 * Creates a volume with no filesystem on the loop device, then mounts it with a 45-second
	 * limit. The new mapped device is found by comparing the /dev/mapper listings taken before and
	 * after the mount.
	 */
	private String EncryptWithVeracrypt(String loopDevice, String password) throws IOException
	{
		RunOrThrowHidingSecret(password, List.of(VERACRYPT_PATH, "-c", "--random-source=/dev/urandom", "--filesystem=none", "--volume-type=normal", "--quick", 
				"--password=" + password, "--pim=0", "--keyfiles=", "--encryption=AES", "--hash=SHA-512", loopDevice));
		List<String> prev = Helper.GetFilesInDir("/dev/mapper");
		RunOrThrowHidingSecret(password, List.of("timeout", "45", VERACRYPT_PATH, "--mount", "--filesystem=none", 
				"--password=" + password, "--pim=0", "--keyfiles=", "--protect-hidden=no", loopDevice));
		List<String> cur = Helper.GetFilesInDir("/dev/mapper");
		return VeracryptDisk.GetDeviceInDevMapper(prev, cur);
	}
	
	private void FormatExfat(String label, int sectorsPerCluster, String device) throws IOException
	{
		Stopwatch sw = Stopwatch.createStarted();
		// The -n option sets the volume label and -s sets the sectors per cluster.
		RunOrThrow(List.of("mkfs.exfat", "-n", label, "-s", Integer.toString(sectorsPerCluster), device));
		AtolaLogger.Write(String.format(
				"exfat formated elapsed time: %d s", sw.elapsed(TimeUnit.SECONDS)));
	}
	
	/**
	 * Partitions the file through a temporary loop device, detaches it, then lets kpartx map the
	 * partition. It returns the mapper path first and kpartx's loop device second.
	 */
	private Pair<String, String> CreateGPTPartitionWholeDisk(String file) throws IOException
	{
		String loopDevice = null;
		
    	try 
    	{
    		String sgdiskClearSuccess = "The operation has completed successfully.";  
    		
    		loopDevice = RunOrThrow("losetup -f --show \"%s\"", file).TrimmedOutput();
    		RunOrThrowCheckOutput(String.format("sgdisk --clear \"%s\"", loopDevice), sgdiskClearSuccess);
        	RunOrThrow("sgdisk --new 1:0:0 --typecode 1:0700 \"%s\"", loopDevice);
        	RunOrThrow("losetup -d \"%s\"", loopDevice);
        	// Cleared after detaching, so the catch block does not detach the same device again.
        	loopDevice = null;
        	
        	ShellResult kpartxRes = RunOrThrow("kpartx -avs \"%s\"", file);
        	return ExtractFromKpartxOutput(kpartxRes.TrimmedOutput());
    	}
    	catch (Throwable e)
    	{
    		AtolaLogger.Write(e);
    		
    		if (loopDevice != null) {
    			ClearLoop(loopDevice);
    		}
    		throw e;
    	}
    }
	
	private Pair<String, String> ExtractFromKpartxOutput(String output) throws IOException
    {
        if (output.isEmpty()) {
        	throw new IOException("Failed to detect partitions. kpartx: empty output");
        }
        
        // Example: "add map loop0p1 (253:0): 0 2048 linear /dev/loop0 2048" gives
        // ("/dev/mapper/loop0p1", "/dev/loop0"). Because matches needs the whole string and .
        // stops at line ends, the output must be exactly one mapping line.
        Pattern p = Pattern.compile("add map (\\w+) .+ linear (\\/dev\\/loop\\w+) \\d+");
        Matcher m = p.matcher(output);
        if (m.matches()) 
        {
        	String loopPartition = m.group(1);
        	String loopDevice = m.group(2);
        	
        	return new Pair<String, String>("/dev/mapper/" + loopPartition, loopDevice);
        }
        
        throw new IOException();
    }
}
