/*
 * Stand-in for the fuse-jna library, which no package registry serves: adds entries to a directory
 * listing through jnr-fuse.
 */
package net.fusejna;

import jnr.ffi.Pointer;
import ru.serce.jnrfuse.FuseFillDir;

public final class DirectoryFiller
{
	private final Pointer __Buffer;
	private final FuseFillDir __Filter;

	public DirectoryFiller(Pointer buffer, FuseFillDir filter)
	{
		__Buffer = buffer;
		__Filter = filter;
	}

	/**
	 * Adds entries by name; a leading "/" is not part of the name.
	 */
	public void add(String... names)
	{
		for (String name : names) {
			__Filter.apply(__Buffer, name.startsWith("/") ? name.substring(1) : name, null, 0);
		}
	}
}
