/*
 * Stand-in for the fuse-jna library, which no package registry serves: the open file's
 * information, which FuseFsImpl only passes along.
 */
package net.fusejna;

public final class StructFuseFileInfo
{
	/**
	 * Empty here, unlike fuse-jna's wrapper, which gives access to the open file's flags and
	 * handle.
	 */
	public static final class FileInfoWrapper
	{
	}
}
