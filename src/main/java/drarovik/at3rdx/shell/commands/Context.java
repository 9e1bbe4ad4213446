package drarovik.at3rdx.shell.commands;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Collections;
import java.util.List;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.VirtualMachine;
import drarovik.at3rdx.kernel.exceptions.At3Exception;

/**
 * Holds the current context of the shell, and is the command that makes a loaded model the
 * current context.
 *
 */
public class Context extends ShellCommand {

	/**
	 * The current context, null when no model has been loaded
	 */
	private static QualifiedElement current = null;

	/**
	 * The name of the model to make the context
	 */
	private String modelName;

	/**
	 * The context before this command, for undo
	 */
	private QualifiedElement previous;

	public Context() {
	}

	public Context(String modelName) {
		this.modelName = modelName;
	}

	/**
	 * @return the current context, or null if there is none
	 */
	public static QualifiedElement getContext() {
		return current;
	}

	/**
	 * Makes the given element the current context
	 */
	public static void changeContext(QualifiedElement qe) {
		current = qe;
	}

	public String getResponse() {
		return "context set to " + modelName;
	}

	public String name() {
		return "context";
	}

	public String help() {
		return "makes a loaded model the current context";
	}

	public List<String> params() {
		return Collections.singletonList("model-name");
	}

	public ShellCommand make(StreamTokenizer st, QualifiedElement context, BufferedReader br) throws IOException {
		st.nextToken();
		if (st.sval == null)
			return null;
		return new Context(st.sval);
	}

	public Object execute() throws At3Exception {
		Model m = VirtualMachine.instance().getModel(modelName);
		if (m == null)
			throw new At3Exception("Unknown model " + modelName);
		previous = current;
		current = m;
		return m;
	}

	public boolean undo() throws At3Exception {
		current = previous;
		return true;
	}
}
