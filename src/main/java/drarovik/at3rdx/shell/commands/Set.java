package drarovik.at3rdx.shell.commands;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.List;

import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.exceptions.At3Exception;

/**
 * A command to set environment variables.
 *
 */
public class Set extends ShellCommand {

	/**
	 * Flag that indicates whether this command has to get or set the variables
	 */
	private boolean getting = false;

	/**
	 * A reference to the variable name
	 */
	private String variable = null;

	/**
	 * To keep the previous value of a variable for the undo op
	 */
	private String oldValue = null;

	/**
	 * A string representation of the value to set
	 */
	private String value = null;

	/**
	 * No arguments means listing mode: execute prints every variable and undo restores nothing.
	 */
	public Set() {
		getting = true;
	}

	public Set(String variable, String value) {
		this.variable = variable;
		this.value = value;
		getting = false;
	}

	public String getResponse() {
		if (getting)
			return "getting environment variables ";
		else
			return "setting environment variable " + this.variable;
	}

	public String help() {
		return "sets the value for environment variables, or gets their value";
	}

	public String name() {
		return "set";
	}

	public List<String> params() {
		ArrayList<String> al = new ArrayList<String>();
		al.add("var_name");
		al.add("value");
		return al;
	}

	public ShellCommand make(StreamTokenizer st, QualifiedElement context,
			BufferedReader br) throws IOException {
		String var = "";
		String value = "";
		// Accepts "set", "set var value" and "set var = value"; the value must be a word or a
		// quoted string.
		int code = st.nextToken();
		if (code == StreamTokenizer.TT_EOF)
			return new Set();
		else {
			// The first token must be a word or quoted string.
			var = st.sval;
			if (var == null)
				throw new At3Exception("Invalid arguments for set command");
			code = st.nextToken();
			// Quoted values arrive with the quote character as token type and the text in sval. An
			// unquoted number (TT_NUMBER) is rejected when the tokenizer parses numbers.
			if (code == StreamTokenizer.TT_WORD || code == '"' || code == '\'') {
				value = st.sval;
				return new Set(var, value);
			} else if (code == StreamTokenizer.TT_EOF || code == '\n'
					|| code == StreamTokenizer.TT_NUMBER)
				throw new At3Exception("Invalid arguments for set command");
			else if (code != '=')
				throw new At3Exception("Invalid arguments for set command");
			code = st.nextToken();
			if (code == StreamTokenizer.TT_WORD || code == '"' || code == '\'')
				value = st.sval;
			else
				throw new At3Exception("Invalid arguments for set command");
			return new Set(var, value);
		}
	}

	public Object execute() throws At3Exception {
		if (getting)
			for (String key : Environment.getEnv().getAllVars())
				System.out.println("  " + key + " = "
						+ Environment.getEnv().getValue(key));
		else {
			// The previous value is kept before overwriting so undo can put it back.
			oldValue = Environment.getEnv().getValue(variable);
			Environment.getEnv().setValue(variable, value);
		}
		return null;
	}

	public boolean undo() throws At3Exception {
		if (!getting)
			Environment.getEnv().setValue(variable, oldValue);
		// Returns true in listing mode as well, although nothing was changed.
		return true;
	}

}
