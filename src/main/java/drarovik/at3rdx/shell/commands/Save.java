package drarovik.at3rdx.shell.commands;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.List;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.kernel.storage.TextFiler;

/**
 * A command to write the current context into a file.
 *
 */
public class Save extends ShellCommand {

	/**
	 * The name of the file to save into
	 */
	protected String fileName = "";

	/**
	 * The current context
	 */
	protected QualifiedElement context;

	public Save(String name, QualifiedElement context) {
		this.fileName = name;
		this.context = context;
	}

	/**
	 * sval is null when the token is not a word or quoted string, and the Save is built with it as
	 * is.
	 */
	public Save make(StreamTokenizer st, QualifiedElement context, BufferedReader br) throws IOException {
		st.nextToken();
		return new Save(st.sval, context);
	}

	public String getFileName() {
		return this.fileName;
	}

	public void setFileName(String fn) {
		this.fileName = fn;
	}

	public String getResponse() {
		return "saving " + fileName;
	}

	public String help() {
		return "saves the current context into a file";
	}

	public String name() {
		return "save";
	}

	public List<String> params() {
		ArrayList<String> al = new ArrayList<String>();
		al.add("\"name\"");
		return al;
	}

	public Object execute() throws At3Exception {
		try {
			// The context is cast to Model; a non-model context or a failed save is reported.
			TextFiler.save(fileName, (Model)this.context);
		} catch (Exception e) {
			throw new At3Exception("could not save " + fileName + ": " + e.getMessage());
		}

		return null;
	}

	public boolean undo() throws At3Exception {
		return false;
	}

}
