package drarovik.at3rdx.shell.commands.refactoring.exceptions;

/**
 * Refusal of splitclabject.
 */
public class CannotSplitException extends RefactoringException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param name the element the refactoring was asked for (may be empty)
	 * @param reason why it is refused
	 */
	public CannotSplitException(String name, String reason) {
		super(message("split", name, reason));
	}
}
