/*
 * Stand-in for the fuse-jna library, which no package registry serves: the error codes FuseFsImpl
 * answers, as Linux errno values.
 */
package net.fusejna;

/**
 * Fixed Linux errno numbers here; fuse-jna's ErrorCodes returns the value for the running
 * platform.
 */
public final class ErrorCodes
{
	public static int ENOENT()
	{
		return 2;
	}

	public static int EIO()
	{
		return 5;
	}

	public static int ENOSYS()
	{
		return 38;
	}
}
