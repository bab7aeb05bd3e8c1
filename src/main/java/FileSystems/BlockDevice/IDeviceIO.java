/*
 * Each direction offers two operations: one for a span inside a single sector and one for a run of
 * whole sectors. Both answer the disk's raw result, to be judged with CheckDoReadResult.
 */
package FileSystems.BlockDevice;

import java.nio.ByteBuffer;

/**
 * One direction of sector I/O for ATADiskBlockDevice. Each call takes the buffer's remaining
 * bytes, moves its position past them on success and answers the disk's result.
 */
interface IDeviceIO
{
	/**
	 * offsetInSector plus length must stay within one sector.
	 */
	int DoPartialSector(ByteBuffer buffer, long sector, int offsetInSector, int length);

	int DoWholeSectors(ByteBuffer buffer, long firstSector);
}
