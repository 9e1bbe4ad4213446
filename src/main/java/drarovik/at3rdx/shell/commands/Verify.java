package drarovik.at3rdx.shell.commands;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.jmi.reflect.JmiException;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.ModelFactory;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.exceptions.At3Exception;

/**
 * A command to verify the current context: the factory of its type model checks it for a typed
 * model (cardinalities, keys and constraints), its own constraints are checked otherwise.
 *
 */
public class Verify extends ShellCommand {

	/**
	 * The model to verify
	 */
	private QualifiedElement context;

	/**
	 * The violations found by execute, or null if none
	 */
	private Collection<JmiException> errors;

	public Verify() {
	}

	public Verify(QualifiedElement context) {
		this.context = context;
	}

	/**
	 * Each violation on a line, or "<name> is valid".
	 */
	public String getResponse() {
		if (errors == null || errors.isEmpty())
			return context.name() + " is valid";
		StringBuilder sb = new StringBuilder(context.name() + " has " + errors.size() + " violation(s):");
		for (JmiException e : errors)
			sb.append("\n  ").append(e.getMessage());
		return sb.toString();
	}

	public String name() {
		return "verify";
	}

	public String help() {
		return "verifies the current context";
	}

	public List<String> params() {
		return Collections.emptyList();
	}

	public ShellCommand make(StreamTokenizer st, QualifiedElement context, BufferedReader br) throws IOException {
		return new Verify(context);
	}

	public Object execute() throws At3Exception {
		if (!(context instanceof Model))
			throw new At3Exception("no model to verify, load one or set the context");
		Model m = (Model) context;
		Model type = (Model) m.getType();
		ModelFactory mf = (type == null) ? null : type.getFactory();
		if (mf != null)
			errors = mf.verify(m, true);
		else
			errors = m.refVerifyConstraints(true);
		return errors;
	}

	public boolean undo() throws At3Exception {
		return false;
	}
}
