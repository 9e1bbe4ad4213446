package drarovik.at3rdx.shell.commands;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.commands.Command;

/**
 * Abstract class for all commands accepted by this shell
 *
 */
public abstract class ShellCommand extends Command {

	/**
	 * The registry of all ShellCommands
	 */
	private static Map<String, ShellCommand> commandRegistry = new LinkedHashMap<String, ShellCommand>();

	/**
	 * Response to be sent to the user after the command's execution
	 *
	 * @return the response for the user
	 */
	public abstract String getResponse();

	/**
	 * Checks if the command is to quit the program
	 *
	 * @return true if this is a quit command, false otherwise
	 */
	public boolean isQuit() {
		return false;
	}

	/**
	 * Returns the actual name of the ShellCommand implementation
	 */
	public abstract String name();

	/**
	 * A help message to the user
	 */
	public abstract String help();

	/**
	 * The list of parameters of the ShellCommand in canonical notation
	 *
	 * @return the list of parameters
	 */
	public abstract List<String> params();

	/**
	 * Sets the context to the ShellCommand to execute its operation on top of the
	 * given context
	 *
	 * @param context
	 *            the context of this ShellCommand
	 */
	public void setContext(QualifiedElement context) {
		// Does nothing by default
	}

	/**
	 * Registers the shell command in the static map.
	 */
	public void register() {
		// Keyed by name(): a later registration with the same name replaces the earlier instance
		// but keeps its original position in iteration order.
		commandRegistry.put(this.name(), this);
	}

	/**
	 * Gets the ShellCommand object associated with the command name
	 *
	 * @param s
	 *            the name of the command
	 * @return the associated ShellCommand
	 */
	public static ShellCommand get(String s) {
		// Returns the registered instance itself; unknown names give null.
		if (commandRegistry.containsKey(s))
			return commandRegistry.get(s);
		return null;
	}

	/**
	 * Returns the collection of all registered ShellCommands
	 *
	 * @return the collection of all registered ShellCommands
	 */
	public static Collection<ShellCommand> allCommands() {
		// A live view backed by the registry, in registration order; later registrations show
		// through it.
		return commandRegistry.values();
	}

	/**
	 * Bit of code to make an object of a derived ShellCommand class.
	 *
	 * @param context
	 *            the current context for the command to make
	 * @return a ShellCommand derived from this abstract class
	 */
	public abstract ShellCommand make(StreamTokenizer st, QualifiedElement context, BufferedReader br) throws IOException;

}
