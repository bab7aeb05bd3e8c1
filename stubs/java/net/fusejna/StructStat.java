/*
 * Stand-in for the fuse-jna library, which no package registry serves: fills a jnr-fuse file
 * status with the calls FuseFsImpl chains.
 */
package net.fusejna;

import net.fusejna.types.TypeMode;
import ru.serce.jnrfuse.struct.FileStat;

public final class StructStat
{
	public static final class StatWrapper
	{
		private final FileStat __Stat;

		public StatWrapper(FileStat stat)
		{
			__Stat = stat;
		}

		public StatWrapper setMode(TypeMode.NodeType type)
		{
			__Stat.st_mode.set(type == TypeMode.NodeType.DIRECTORY ? FileStat.S_IFDIR | 0755 : FileStat.S_IFREG | 0644);
			return this;
		}

		public StatWrapper setAllTimesSec(long seconds)
		{
			__Stat.st_atim.tv_sec.set(seconds);
			__Stat.st_mtim.tv_sec.set(seconds);
			__Stat.st_ctim.tv_sec.set(seconds);
			return this;
		}

		public StatWrapper size(long size)
		{
			__Stat.st_size.set(size);
			return this;
		}
	}
}
