package drarovik.at3rdx.shell.commands;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Collections;
import java.util.List;

import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.exceptions.At3Exception;

/**
 * A command to list every registered command with its parameters and help message.
 *
 */
public class Help extends ShellCommand {

	/**
	 * The listing, built by execute
	 */
	private String listing = "";

	public String getResponse() {
		return listing;
	}

	public String name() {
		return "help";
	}

	public String help() {
		return "lists the available commands";
	}

	public List<String> params() {
		return Collections.emptyList();
	}

	public ShellCommand make(StreamTokenizer st, QualifiedElement context, BufferedReader br) throws IOException {
		return new Help();
	}

	/**
	 * One line per command, e.g. "  save "name" : saves the current context into a file".
	 */
	public Object execute() throws At3Exception {
		StringBuilder sb = new StringBuilder("Available commands:");
		for (ShellCommand c : ShellCommand.allCommands()) {
			sb.append("\n  ").append(c.name());
			for (String p : c.params())
				sb.append(" ").append(p);
			sb.append(" : ").append(c.help());
		}
		listing = sb.toString();
		return null;
	}

	public boolean undo() throws At3Exception {
		return false;
	}
}
