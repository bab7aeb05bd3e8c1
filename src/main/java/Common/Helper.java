/*
 * Small static helpers for ASCII bytes, unsigned ints, CRC-32, the temporary folder and folder
 * listings.
 */
package Common;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

public class Helper
{
	public static ByteBuffer ConvertStringToByteBufferASCII(String value)
	{
		// getBytes replaces each character that US-ASCII cannot encode with '?'.
		return ByteBuffer.wrap(value.getBytes(StandardCharsets.US_ASCII));
	}

	public static long ToUInt(int value)
	{
		// Reads the int's bits as an unsigned value, so -1 becomes 4294967295.
		return Integer.toUnsignedLong(value);
	}

	/**
	 * The CRC-32 of the buffer's remaining bytes; the buffer's position does not move.
	 */
	public static long GetCrc32(ByteBuffer buffer)
	{
		CRC32 crc = new CRC32();
		// CRC32.update(ByteBuffer) moves the buffer it is given to its limit, so it gets a
		// duplicate that has the same position and limit.
		crc.update(buffer.duplicate());
		return crc.getValue();
	}

	public static String GetTempDir()
	{
		return System.getProperty("java.io.tmpdir");
	}

	/**
	 * The full paths of the folder's entries, none where the folder does not exist.
	 */
	public static List<String> GetFilesInDir(String dir)
	{
		List<String> files = new ArrayList<>();
		// listFiles answers null when the path is not a folder or cannot be read, hence the check.
		// The order of the entries is whatever the file system gives.
		File[] entries = new File(dir).listFiles();
		if (entries != null)
		{
			for (File entry : entries) {
				files.add(entry.getPath());
			}
		}
		return files;
	}
}
