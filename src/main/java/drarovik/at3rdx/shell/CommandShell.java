package drarovik.at3rdx.shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.io.StringReader;

import drarovik.at3rdx.kernel.VirtualMachine;
import drarovik.at3rdx.shell.commands.AddFacet;
import drarovik.at3rdx.shell.commands.Context;
import drarovik.at3rdx.shell.commands.Environment;
import drarovik.at3rdx.shell.commands.Help;
import drarovik.at3rdx.shell.commands.Load;
import drarovik.at3rdx.shell.commands.LoadEGLFile;
import drarovik.at3rdx.shell.commands.LoadEOLFile;
import drarovik.at3rdx.shell.commands.LoadETLFile;
import drarovik.at3rdx.shell.commands.Quit;
import drarovik.at3rdx.shell.commands.Run;
import drarovik.at3rdx.shell.commands.Sat;
import drarovik.at3rdx.shell.commands.Save;
import drarovik.at3rdx.shell.commands.Serialize;
import drarovik.at3rdx.shell.commands.Set;
import drarovik.at3rdx.shell.commands.ShellCommand;
import drarovik.at3rdx.shell.commands.Verify;
import drarovik.at3rdx.shell.commands.facets.AddAllLawFacets;
import drarovik.at3rdx.shell.commands.refactoring.CreateAttribType;
import drarovik.at3rdx.shell.commands.refactoring.CreateType;
import drarovik.at3rdx.shell.commands.refactoring.ExtractType;
import drarovik.at3rdx.shell.commands.refactoring.PullUpAttrib;
import drarovik.at3rdx.shell.commands.refactoring.PullUpType;
import drarovik.at3rdx.shell.commands.refactoring.PushDownAttribute;
import drarovik.at3rdx.shell.commands.refactoring.PushDownType;
import drarovik.at3rdx.shell.commands.refactoring.RemoveFacet;
import drarovik.at3rdx.shell.commands.refactoring.SplitClabject;
import drarovik.at3rdx.shell.commands.refactoring.StratifyPotency;
import drarovik.at3rdx.shell.commands.refactoring.UnSetAttribType;
import drarovik.at3rdx.shell.commands.refactoring.UnSetType;
import drarovik.at3rdx.shell.commands.refactoring.UnSetTypeSoft;

/**
 * The command shell: reads commands one a line, runs each on the current context and prints its
 * response, or "[Error] message" when it fails.
 *
 */
public class CommandShell {

	/**
	 * Registers every command of the shell (once; later calls do nothing).
	 */
	public static synchronized void registerCommands() {
		if (ShellCommand.get("help") != null)
			return;
		new Help().register();
		new Quit().register();
		new Set().register();
		new Run().register();
		new Load().register();
		new Context().register();
		new Verify().register();
		new Save(null, null).register();
		new Serialize(null, null).register();
		new Sat().register();
		new LoadEOLFile().register();
		new LoadEGLFile().register();
		new LoadETLFile().register();
		new AddFacet().register();
		new AddAllLawFacets().register();
		new CreateAttribType().register();
		new CreateType().register();
		new ExtractType().register();
		new PullUpAttrib().register();
		new PullUpType().register();
		new PushDownAttribute().register();
		new PushDownType().register();
		new RemoveFacet().register();
		new SplitClabject().register();
		new StratifyPotency().register();
		new UnSetAttribType().register();
		new UnSetType().register();
		new UnSetTypeSoft().register();
	}

	public CommandShell() {
		registerCommands();
	}

	/**
	 * Reads commands from the standard input until it ends or a quit command. DIR starts as the
	 * working directory.
	 */
	public static void main(String[] args) throws IOException {
		CommandShell shell = new CommandShell();
		Environment.getEnv().setValue("DIR", System.getProperty("user.dir"));
		boolean interactive = System.console() != null;
		VirtualMachine.setInteractive(interactive);
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		boolean end = false;
		while (!end)
			end = shell.execCommand(br, interactive);
	}

	/**
	 * Reads one line from br and executes the command it holds. Empty lines and lines starting
	 * with "//" or "#" are skipped.
	 *
	 * @param br
	 *            where to read the command from
	 * @param interactive
	 *            true to show a prompt before reading
	 * @return true at the end of the input or after a quit command
	 */
	public boolean execCommand(BufferedReader br, boolean interactive) throws IOException {
		if (interactive) {
			System.out.print("> ");
			System.out.flush();
		}
		String line = br.readLine();
		if (line == null)
			return true;
		line = line.trim();
		if (line.isEmpty() || line.startsWith("//") || line.startsWith("#"))
			return false;

		StreamTokenizer st = new StreamTokenizer(new StringReader(line));
		st.wordChars('_', '_');
		int token = st.nextToken();
		if (token != StreamTokenizer.TT_WORD) {
			System.out.println("[Error] Unknown command " + line);
			return false;
		}
		String word = st.sval;
		ShellCommand proto = ShellCommand.get(word);
		if (proto == null) {
			System.out.println("[Error] Unknown command " + word);
			return false;
		}
		try {
			ShellCommand cmd = proto.make(st, Context.getContext(), br);
			if (cmd == null) {
				System.out.println("[Error] Invalid arguments for " + word + ", expected: " + word + " "
						+ String.join(" ", proto.params()));
				return false;
			}
			cmd.setContext(Context.getContext());
			cmd.execute();
			String response = cmd.getResponse();
			if (response != null && !response.isEmpty())
				System.out.println(response);
			return cmd.isQuit();
		} catch (Exception e) {
			System.out.println("[Error] " + message(e));
		}
		return false;
	}

	/**
	 * The exception's message, or its class name when it has none.
	 */
	private static String message(Exception e) {
		if (e.getMessage() != null && !e.getMessage().isEmpty())
			return e.getMessage();
		return e.getClass().getSimpleName();
	}
}
