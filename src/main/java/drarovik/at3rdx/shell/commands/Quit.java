/*
 * A command with no effect of its own: execute returns null and undo returns false, while isQuit
 * returns true to mark it as the quit command.
 */
package drarovik.at3rdx.shell.commands;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Collections;
import java.util.List;

import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.exceptions.At3Exception;

/**
 * A command to leave the shell (or, inside a run file, to stop running it).
 *
 */
public class Quit extends ShellCommand {

	public String getResponse() {
		return "bye";
	}

	/**
	 * Returns true unconditionally; this and the response are the only signals the command gives.
	 */
	public boolean isQuit() {
		return true;
	}

	public String name() {
		return "quit";
	}

	public String help() {
		return "quits the shell";
	}

	public List<String> params() {
		return Collections.emptyList();
	}

	public ShellCommand make(StreamTokenizer st, QualifiedElement context, BufferedReader br) throws IOException {
		return new Quit();
	}

	public Object execute() throws At3Exception {
		return null;
	}

	/**
	 * Execute changed no state, so there is nothing to restore.
	 */
	public boolean undo() throws At3Exception {
		return false;
	}
}
