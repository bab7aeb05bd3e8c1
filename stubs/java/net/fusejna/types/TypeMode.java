/*
 * Stand-in for the fuse-jna library, which no package registry serves: the node kinds FuseFsImpl
 * shows.
 */
package net.fusejna.types;

public final class TypeMode
{
	/**
	 * Only two kinds here; fuse-jna's NodeType also lists others, such as symbolic links.
	 */
	public enum NodeType
	{
		FILE,
		DIRECTORY
	}
}
