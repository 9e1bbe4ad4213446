package drarovik.at3rdx.shell.commands;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The shell's environment variables (e.g. DIR, SRL, MOP), set and listed by the set command.
 *
 */
public class Environment {

	/**
	 * The only instance
	 */
	private static Environment env = new Environment();

	/**
	 * The variables and their values, in the order they were first set
	 */
	private Map<String, String> vars = new LinkedHashMap<String, String>();

	private Environment() {
	}

	/**
	 * @return the environment of the shell
	 */
	public static Environment getEnv() {
		return env;
	}

	public boolean hasVar(String name) {
		return vars.containsKey(name);
	}

	/**
	 * @return the value of the variable, or null if it is not set
	 */
	public String getValue(String name) {
		return vars.get(name);
	}

	/**
	 * Sets the value of a variable; a null value removes it.
	 */
	public void setValue(String name, String value) {
		if (value == null)
			vars.remove(name);
		else
			vars.put(name, value);
	}

	/**
	 * @return the names of all the variables set
	 */
	public Collection<String> getAllVars() {
		return vars.keySet();
	}
}
