package drarovik.at3rdx.shell.commands.refactoring.exceptions;

import drarovik.at3rdx.kernel.exceptions.At3Exception;

/**
 * A refactoring that is refused; the message is what the shell prints.
 */
public class RefactoringException extends At3Exception {

	private static final long serialVersionUID = 1L;

	public RefactoringException(String message) {
		super(message);
	}

	/**
	 * Builds "Cannot &lt;action&gt; &lt;name&gt;: &lt;reason&gt;", leaving out an empty or null
	 * name, e.g. "Cannot pull up Car: it has instances" or "Cannot pull up: no clabject specified".
	 */
	protected static String message(String action, String name, String reason) {
		StringBuilder sb = new StringBuilder("Cannot ").append(action);
		if (name != null && !name.isEmpty())
			sb.append(' ').append(name);
		return sb.append(": ").append(reason).toString();
	}
}
