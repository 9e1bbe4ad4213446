/*
 * Builds a command that runs every shell command stored in a file. make takes the file name from
 * the tokenizer. execute resolves the name against the DIR environment variable, adds a ".mdc"
 * suffix if needed, and feeds the file to a fresh CommandShell until it reports the end. It then
 * prints the elapsed time. The success flag set there decides which message getResponse returns.
 */
package drarovik.at3rdx.shell.commands;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Collections;
import java.util.List;

import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.shell.CommandShell;

/**
 * A command to run all the commands in a file.
 *
 */
public class Run extends ShellCommand {

	/**
	 * The name of the file to run
	 */
	private String fileName;

	/**
	 * The current context
	 */
	private QualifiedElement context;

	/**
	 * Flag used to keep the execution state
	 */
	private boolean success;

	public Run() {

	}

	public Run(String fileName) {
		this.fileName = fileName;
	}

	public String getResponse() {
		if (success)
			return "Running commands in " + fileName;
		else
			return "Could not execute commands in " + fileName;
	}

	public String name() {
		return "run";
	}

	public String help() {
		return "runs all commands within a .mdc file";
	}

	public List<String> params() {
		return Collections.singletonList("\"file-name\"");
	}

	/**
	 * Reads one token as the file name; a number or end of input leaves sval null, so no command
	 * is made and null is returned.
	 */
	public ShellCommand make(StreamTokenizer st, QualifiedElement context, BufferedReader br) throws IOException {
		st.nextToken();
		if (st.sval == null)
			return null;
		return new Run(st.sval);
	}

	public Object execute() throws At3Exception {
		success = true;
		this.fileName = makeAbsolutePath(this.fileName);
		File f = new File(this.fileName);
		// The ".mdc" suffix is added unless the path names an existing directory or already ends
		// with it; with DIR set to "work", the name "demo" becomes "work/demo.mdc" under a slash
		// separator.
		if ((!f.exists() || !f.isDirectory()) && !this.fileName.endsWith(".mdc"))
			this.fileName += ".mdc";
		long start = System.currentTimeMillis();
		try (BufferedReader br = new BufferedReader(new FileReader(fileName))){
			CommandShell shell = new CommandShell();
			boolean end = false;
			// Each call consumes commands from the same reader, and the loop stops as soon as
			// execCommand returns true.
			while (!end)
				end = shell.execCommand(br, false);
		} catch (FileNotFoundException fnfe) {
			System.err.println("[Error] could not find file " + fileName);
			success = false;
			return null;
		} catch (IOException ioe) {
			System.err.println("[Error] reading file " + fileName);
			success = false;
			return null;
		}
		long total = System.currentTimeMillis() - start;
		System.out.println("\nRunning time: " + total + " ms\n");
		return null;
	}

	public boolean undo() throws At3Exception {
		return false;
	}

	/**
	 * Only names that start with neither a slash nor a backslash get the DIR prefix, with a
	 * separator inserted when DIR lacks a trailing one; without DIR the name is returned
	 * unchanged.
	 */
	protected String makeAbsolutePath(String fname) {
		if (Environment.getEnv().hasVar("DIR")) {
			if (!(fname.startsWith("/") || fname.startsWith("\\"))) {
				String aux = Environment.getEnv().getValue("DIR");
				if (!(aux.endsWith("/") || aux.endsWith("\\")))
					aux += File.separator;
				aux += fname;
				return aux;
			} else
				return fname;
		} else
			return fname;
	}

}
