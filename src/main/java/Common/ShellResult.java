/*
 * An exit code with the program's output. ShellHelper also sets -1 for a run that could not start
 * or read its output, and for a run that was interrupted.
 */
package Common;

public class ShellResult
{
	private final int __ExitCode;
	private final String __Output;

	public ShellResult(int exitCode, String output)
	{
		__ExitCode = exitCode;
		__Output = output;
	}

	public int ExitCode()
	{
		return __ExitCode;
	}

	/**
	 * Standard output and standard error, merged.
	 */
	public String Output()
	{
		return __Output;
	}

	public String TrimmedOutput()
	{
		// trim drops leading and trailing whitespace, such as a final newline.
		return __Output.trim();
	}
}
