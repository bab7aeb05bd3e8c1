/*
 * Writes messages and stack traces to standard error. The error forms print "ERROR: " first, on
 * the same line as the message or just before the trace.
 */
package Common;

/**
 * The library's log: every message goes to standard error.
 */
public class AtolaLogger
{
	public static void Write(String message)
	{
		System.err.println(message);
	}

	public static void Write(Throwable e)
	{
		e.printStackTrace();
	}

	public static void WriteError(String message)
	{
		System.err.println("ERROR: " + message);
	}

	public static void WriteError(Throwable e)
	{
		System.err.print("ERROR: ");
		e.printStackTrace();
	}
}
