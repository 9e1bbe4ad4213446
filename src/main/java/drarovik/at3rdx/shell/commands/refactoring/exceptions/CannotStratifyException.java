package drarovik.at3rdx.shell.commands.refactoring.exceptions;

/**
 * Refusal of stratifypotency.
 */
public class CannotStratifyException extends RefactoringException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param name the element the refactoring was asked for (may be empty)
	 * @param reason why it is refused
	 */
	public CannotStratifyException(String name, String reason) {
		super(message("stratify", name, reason));
	}
}
