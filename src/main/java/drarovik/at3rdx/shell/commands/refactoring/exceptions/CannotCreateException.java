package drarovik.at3rdx.shell.commands.refactoring.exceptions;

/**
 * Refusal of createtype or createattribtype.
 */
public class CannotCreateException extends RefactoringException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param name the element the refactoring was asked for (may be empty)
	 * @param reason why it is refused
	 */
	public CannotCreateException(String name, String reason) {
		super(message("create", name, reason));
	}
}
