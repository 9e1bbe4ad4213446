package drarovik.at3rdx.shell.commands.refactoring;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Arrays;
import java.util.List;

import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.shell.commands.Refactoring;
import drarovik.at3rdx.shell.commands.ShellCommand;

/**
 * Base of the refactorings on one field of a clabject, given in the shell as
 * &lt;clabject&gt;.&lt;field&gt;.
 */
public abstract class AttribRefactoring extends Refactoring {

	protected String clabjectName;
	protected String fieldName;

	public AttribRefactoring() {
	}

	public AttribRefactoring(String clabjectName, String fieldName) {
		this.clabjectName = clabjectName;
		this.fieldName = fieldName;
	}

	/**
	 * Builds the concrete refactoring for the given clabject and field names; used by make.
	 */
	protected abstract AttribRefactoring createRefactoring(String clabject, String attrib);

	/**
	 * The field as written in the shell, e.g. "Car.owner".
	 */
	public String getName() {
		return clabjectName + "." + fieldName;
	}

	@Override
	public List<String> params() {
		return Arrays.asList("<clabject>.<field>");
	}

	@Override
	public ShellCommand make(StreamTokenizer st, QualifiedElement context, BufferedReader br) throws IOException {
		st.ordinaryChar('!');
		st.ordinaryChar(':');
		st.nextToken();
		// The argument must read <clabject>.<field>; otherwise no command is made. Parts after the
		// second are ignored.
		if (st.ttype != StreamTokenizer.TT_WORD)
			return null;
		String[] parts = st.sval.split("\\.");
		if (parts.length < 2)
			return null;
		return createRefactoring(parts[0], parts[1]);
	}

	/**
	 * Whether some field, in some instance model, is typed by f.
	 */
	protected boolean hasInstances(Field f) {
		return !f.allInstances(true).isEmpty();
	}
}
