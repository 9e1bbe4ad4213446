package drarovik.at3rdx.shell;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.rules.TemporaryFolder;

import drarovik.at3rdx.kernel.VirtualMachine;
import drarovik.at3rdx.shell.commands.Environment;

/**
 * Test helper: runs shell commands the way CommandShell.main does, on a fresh virtual machine,
 * and gives what the shell printed (standard output and error). As a JUnit rule, a temporary
 * directory that each test starts in with a fresh virtual machine (reset).
 */
public class ShellRun extends TemporaryFolder {

	@Override
	protected void before() throws Throwable {
		super.before();
		reset(getRoot());
	}

	/**
	 * Starts from an empty virtual machine and environment, with DIR set to dir.
	 */
	public static void reset(File dir) {
		VirtualMachine.instance();
		VirtualMachine.reset();
		for (String v : Environment.getEnv().getAllVars().toArray(new String[0]))
			Environment.getEnv().setValue(v, null);
		Environment.getEnv().setValue("DIR", dir.getPath());
	}

	/**
	 * Writes each name/text pair as a file in dir.
	 */
	public static void write(File dir, String... files) throws Exception {
		for (int i = 0; i < files.length; i += 2)
			Files.write(new File(dir, files[i]).toPath(), files[i + 1].getBytes("UTF-8"));
	}

	public static String run(String... commands) throws Exception {
		BufferedReader br = new BufferedReader(new StringReader(String.join("\n", commands) + "\n"));
		CommandShell shell = new CommandShell();
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(buf, true, "UTF-8");
		System.setOut(ps);
		System.setErr(ps);
		try {
			while (!shell.execCommand(br, false))
				;
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString("UTF-8");
	}

	/**
	 * Loads a model text (written to dir as m.mdl), then runs the commands.
	 */
	public static String load(File dir, String model, String... commands) throws Exception {
		write(dir, "m.mdl", model);
		String[] all = new String[commands.length + 1];
		all[0] = "load \"m.mdl\"";
		System.arraycopy(commands, 0, all, 1, commands.length);
		return run(all);
	}
}
