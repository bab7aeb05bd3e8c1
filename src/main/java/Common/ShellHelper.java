/*
 * Runs an external program or shell line to its end. Its merged output is captured in a temporary
 * file, which is always deleted afterwards.
 */
package Common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

public class ShellHelper
{
	/**
	 * Runs the line with /bin/sh -c, as RunCommandFull runs a program.
	 */
	public static ShellResult RunShellCommandFull(String cmd)
	{
		// The whole line is a single argument to sh, so the shell does the splitting, quoting and
		// expansion.
		return RunCommandFull(List.of("/bin/sh", "-c", cmd));
	}

	/**
	 * Runs the program with these arguments, each handed on as it is, and waits for it. An
	 * interrupt of the waiting thread ends the process with all it started and answers a non-zero
	 * exit code; the interrupt is taken, so commands run after it (a clean-up) run as usual.
	 */
	public static ShellResult RunCommandFull(List<String> command)
	{
		File output = null;
		try
		{
			// Output goes to a file rather than a pipe, so a long output cannot fill a pipe and
			// stall the child while this thread waits.
			output = File.createTempFile("shell-", ".out");
			Process process = new ProcessBuilder(command)
					.redirectErrorStream(true)
					.redirectOutput(output)
					.start();
			int exitCode;
			try {
				exitCode = process.waitFor();
			}
			catch (InterruptedException e) {
				// The descendants are listed while the process is still alive, so the children it
				// started are found before it dies.
				List<ProcessHandle> processes = process.descendants().collect(Collectors.toList());
				processes.add(process.toHandle());
				processes.forEach(ProcessHandle::destroyForcibly);
				// Waits until every killed process has ended before the output file is read.
				processes.forEach(handle -> handle.onExit().join());
				exitCode = -1;
			}
			// The file is decoded as UTF-8, whatever the program wrote. An IOException from start
			// or from reading lands below.
			return new ShellResult(exitCode, new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			AtolaLogger.WriteError(e);
			// Exit code -1, with the exception's text as the output.
			return new ShellResult(-1, e.toString());
		}
		finally
		{
			if (output != null) {
				output.delete();
			}
		}
	}
}
