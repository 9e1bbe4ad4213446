package drarovik.at3rdx.shell.commands;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.behaviour.deepEOL.DeepEOLModule;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.kernel.expressions.EOLexpressions.EOLExpression;

import org.eclipse.epsilon.eol.dom.Operation;
import org.eclipse.epsilon.eol.exceptions.EolRuntimeException;

/**
 * A command to call the operation of an EOL file against the context model: eolfun "file.eol"
 * args... The operation is the first one of the file taking as many parameters as there are
 * arguments. A string argument is an EOL expression (e.g. coding or 'name'), any other argument
 * is passed as it is; an expression naming an element of the model gives the element. The
 * operation's boolean result is kept.
 */
public class LoadEOLFunction extends LoadEOLFile {

	/**
	 * The arguments of the operation
	 */
	private List<?> callArgs;

	/**
	 * True when the operation returned true
	 */
	private boolean execResult = false;

	/**
	 * The name of the operation called
	 */
	private String operationName;

	public LoadEOLFunction() {
	}

	public LoadEOLFunction(String fileName, List<?> args, Model model) {
		super(fileName, Collections.<String>emptyList(), model);
		this.callArgs = args;
	}

	public boolean getExecResult() {
		return execResult;
	}

	public String getResponse() {
		return "operation " + operationName + " of " + fileName + " returned " + execResult;
	}

	public String name() {
		return "eolfun";
	}

	public String help() {
		return "calls the operation of an EOL file with the given arguments (EOL expressions) and shows its result";
	}

	public List<String> params() {
		List<String> al = new ArrayList<String>();
		al.add("\"file.eol\"");
		al.add("args...");
		return al;
	}

	public ShellCommand make(StreamTokenizer st, QualifiedElement context, BufferedReader br) throws IOException {
		st.nextToken();
		if (st.sval == null)
			return null;
		String file = st.sval;
		return new LoadEOLFunction(file, readArgs(st), (context instanceof Model) ? (Model) context : null);
	}

	public Object execute() throws At3Exception {
		execResult = false;
		DeepEOLModule module = parse();
		Operation op = null;
		for (Operation o : module.getDeclaredOperations()) {
			if (o.getFormalParameters().size() == callArgs.size()) {
				op = o;
				break;
			}
		}
		if (op == null)
			throw new At3Exception("No operation with " + callArgs.size() + " parameters in " + fileName);
		operationName = op.getName();
		module.run(path);
		List<Object> values = new ArrayList<Object>();
		for (Object a : callArgs)
			values.add((a instanceof String) ? new EOLExpression(0, (String) a).evaluate(model, null) : a);
		try {
			execResult = Boolean.TRUE.equals(op.execute(null, values, module.getContext()));
		} catch (EolRuntimeException e) {
			throw DeepEOLModule.runError(path, e);
		}
		return execResult;
	}
}
