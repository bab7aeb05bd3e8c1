/*
 * Adapts an ATADisk to the de.waldheinz.fs BlockDevice interface, so that filesystem code can read
 * and write at arbitrary byte offsets on the disk. Each read or write splits the byte range into a
 * partial head sector, a run of whole sectors and a partial tail sector, and passes each piece to
 * a ReadIo or WriteIo. Results are never thrown. They are turned into a DiskResultWithData and
 * stored on the disk through SetLastReadResult or SetLastWriteResult, so callers must check
 * LastReadResult or LastWriteResult after each call.
 */
package FileSystems.BlockDevice;

import ATADevices.AHCI.AHCIDisk;
import ATADevices.ATADisk;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import de.waldheinz.fs.BlockDevice;
import de.waldheinz.fs.ReadOnlyException;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ATADiskBlockDevice implements BlockDevice 
{
	private final ATADisk __Disk;
	/**
	 * Both IO objects wrap the same disk, and CheckResult tells them apart by reference.
	 */
	private final ReadIo __DeviceReadIo;
	private final WriteIo __DeviceWriteIo;

	public ATADiskBlockDevice(ATADisk disk)
	{
		if (disk == null) throw new IllegalArgumentException("disk");
		__Disk = disk;
		// One timeout value is shared by reads and writes.
		int timeout = 20000;
		__DeviceReadIo = new ReadIo(disk, timeout);
		__DeviceWriteIo = new WriteIo(disk, timeout);
	}
	
	/**
	 * Returns the result that read stored on the disk in its finally block.
	 */
	public DiskResultWithData LastReadResult()
	{
		return __Disk.LastReadResult();
	}
	
	public DiskResultWithData LastWriteResult()
	{
		return __Disk.LastWriteResult();
	}
	
	/**
	 * Chooses the read or write result check by comparing references, so any io other than
	 * __DeviceReadIo is checked as a write.
	 */
	private boolean CheckResult(IDeviceIO io, int result)
	{
		if (io == __DeviceReadIo)
		{
			if (ATADisk.CheckDoReadResult(result)) {
				return true;
			}
		}
		else
		{
			if (ATADisk.CheckDoWriteResult(result)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Example with 512-byte sectors, offset 1000 and 1500 bytes remaining: firstSector=1 and
	 * firstSectorOffset=488, giving a 24-byte head in sector 1, two whole sectors 2 and 3, and a
	 * 452-byte tail in sector 4. Each piece narrows the buffer limit to its own length. Once
	 * CheckResult accepts a piece's result, that result is returned and the later pieces are
	 * skipped.
	 */
	private int DoDeviceIo(IDeviceIO io, long offset, ByteBuffer buffer) throws IOException
	{
		int result = 0;
		int bytesPerSector = this.getSectorSize();
        int size = buffer.remaining();
        long firstSector = offset / bytesPerSector;
        int firstSectorOffset = (int) (offset % bytesPerSector);
        
        // An aligned offset yields a zero-length head, so the transfer starts with whole sectors.
        int firstSectorLen = Math.min(size, firstSectorOffset == 0 ? 0 : bytesPerSector - firstSectorOffset);
        int fullSectorsCount = (size - firstSectorLen) / bytesPerSector;
        int lastSectorBytes = (size - firstSectorLen) % bytesPerSector;
        if (firstSectorLen > 0)
        {
        	buffer.limit(buffer.position() + firstSectorLen);
        	result = io.DoPartialSector(buffer, firstSector, firstSectorOffset, firstSectorLen);
        	if (CheckResult(io, result)) {
				return result;
        	}
        }
        
        if (fullSectorsCount > 0)
        {
        	buffer.limit(buffer.position() + fullSectorsCount * bytesPerSector);
        	// When there was a head piece, it used firstSector, so the whole sectors start one
        	// sector later.
        	result = io.DoWholeSectors(buffer, firstSector + (firstSectorLen > 0 ? 1 : 0));
        	if (CheckResult(io, result)) {
				return result;
        	}
        }
        
        if (lastSectorBytes > 0)
        {
        	buffer.limit(buffer.position() + lastSectorBytes);
			result = io.DoPartialSector(buffer, firstSector + (firstSectorLen > 0 ? 1 : 0) + fullSectorsCount, 0, lastSectorBytes);
        	if (CheckResult(io, result)) {
				return result;
        	}
        }

        return result;
	}
	
	/**
	 * Builds a result that reports zero sectors transferred but keeps the command result and the
	 * ATA status and error bytes.
	 */
	private DiskResultWithData SetZeroDataResult(DiskResult diskResult, int commandResult, ATAStatus status)
	{
		DiskResultWithData res = new DiskResultWithData(diskResult, 0, commandResult, 0);
		res.SetStatus(status.StatusByte(), status.ErrorByte());
		return res;
	}
	
	@Override
	public long getSize() throws IOException 
	{
		// The size is in bytes, from the sector count multiplied by the sector size.
		return __Disk.SectorCount() * this.getSectorSize();
	}

	@Override
	public void read(long devOffset, ByteBuffer byteBuffer) throws IOException 
	{
		// Every outcome, including a caught exception, ends up in LastReadResult and not in an
		// exception.
		if (byteBuffer == null) throw new IllegalArgumentException("byteBuffer");
		
		DiskResultWithData res = DiskResultWithData.Create(DiskResult.Error, 0);
		try 
		{
			ATAStatus status = ATAStatus.Create((byte)0, (byte)0);
			if (__Disk instanceof AHCIDisk)
			{
				AHCIDisk ahciDisk = (AHCIDisk)__Disk;
	        	ATAResultWithData waitRes = new ATAResultWithData(ahciDisk.WaitBeforeReadWrite(), 0L);
	        	if (waitRes.IsTimeout()) {
					// A wait timeout is recorded with command result 2 and an all-zero status.
					res = SetZeroDataResult(DiskResult.Timeout, 2, status);
	    			return;
	        	}
			}
			int size = byteBuffer.remaining();
			int result = DoDeviceIo(__DeviceReadIo, devOffset, byteBuffer);
			// The low byte of the result becomes the status byte and the next byte becomes the
			// error byte.
			status = ATAStatus.Create((byte)(result & 0xff), (byte)(result >> 8));
			final int timeoutFlag = 0x10000;
			if ((result & timeoutFlag) == timeoutFlag) {
				res = SetZeroDataResult(DiskResult.Timeout, result, status);
				return;
			}
			if (result < 0 || status.Error) {
				res = SetZeroDataResult(DiskResult.Error, result, status);
				return;
			}
			
			int bytesPerSector = this.getSectorSize();
			// The sector count rounds up, so 1000 bytes at 512 bytes per sector gives 2.
			int lbCount = (int) Math.ceil((double)size / bytesPerSector );
			res = DiskResultWithData.Create(DiskResult.Ok, lbCount);
		}
		catch (Exception e) 
		{
			AtolaLogger.WriteError(e);
			res = new DiskResultWithData(e);
		}
		finally 
		{
			// A pending abort replaces any outcome, even a success, with Aborted, and it is
			// cleared so the next operation starts fresh.
			if (__Disk.IsAborted()) 
			{
				__Disk.CancelAbortCurrentOperation();
				res = DiskResultWithData.Create(DiskResult.Aborted, 0);
			}
			__Disk.SetLastReadResult(res.DiskResult());
		}
	}

	@Override
	public void write(long devOffset, ByteBuffer byteBuffer) throws ReadOnlyException, IOException, IllegalArgumentException 
	{
		if (byteBuffer == null) throw new IllegalArgumentException("byteBuffer");
		
		DiskResultWithData res = DiskResultWithData.Create(DiskResult.Error, 0);
		try 
		{
			ATAStatus status = ATAStatus.Create((byte)0, (byte)0);
			if (__Disk instanceof AHCIDisk)
			{
				AHCIDisk ahciDisk = (AHCIDisk)__Disk;
	        	ATAResultWithData waitRes = new ATAResultWithData(ahciDisk.WaitBeforeReadWrite(), 0L);
	        	if (waitRes.IsTimeout()) {
					res = SetZeroDataResult(DiskResult.Timeout, 2, status);
	    			return;
	        	}
			}
			int size = byteBuffer.remaining();
			int result = DoDeviceIo(__DeviceWriteIo, devOffset, byteBuffer);
			// A result of 0 means Ok, 2 means Timeout and any other value means Error. Unlike
			// read, write does not check for abort.
			if (result == 0)
			{
				int bytesPerSector = this.getSectorSize();
				int lbCount = (int) Math.ceil((double)size / bytesPerSector );
				res = DiskResultWithData.Create(DiskResult.Ok, lbCount);
				res.SetStatus(status.StatusByte(), status.ErrorByte());
			}
			else if (result == 2) {
				res = SetZeroDataResult(DiskResult.Timeout, result, status);
			}
			else {
				res = SetZeroDataResult(DiskResult.Error, result, status);
			}
		}
		catch (Exception e) 
		{
			AtolaLogger.WriteError(e);
			res = new DiskResultWithData(e);
		}
		finally {
			__Disk.SetLastWriteResult(res.DiskResult());
		}
	}

	@Override
	public void flush() 
	{
		//do nothing
	}

	@Override
	public int getSectorSize() 
	{
		return __Disk.SectorSize();
	}

	@Override
	public void close() 
	{
		__Disk.Close(__Disk.DeviceHandle());
	}

	@Override
	public boolean isClosed() 
	{
		// A negative device handle counts as closed.
		return __Disk.DeviceHandle() < 0;
	}

	@Override
	public boolean isReadOnly() 
	{
		return false;
	}
}
