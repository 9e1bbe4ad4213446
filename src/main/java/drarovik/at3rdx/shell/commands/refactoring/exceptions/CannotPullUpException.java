package drarovik.at3rdx.shell.commands.refactoring.exceptions;

/**
 * Refusal of pulluptype or pullupattrib.
 */
public class CannotPullUpException extends RefactoringException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param name the element the refactoring was asked for (may be empty)
	 * @param reason why it is refused
	 */
	public CannotPullUpException(String name, String reason) {
		super(message("pull up", name, reason));
	}
}
