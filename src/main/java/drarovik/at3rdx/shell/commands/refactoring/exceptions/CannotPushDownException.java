package drarovik.at3rdx.shell.commands.refactoring.exceptions;

/**
 * Refusal of pushdowntype or pushdownattrib.
 */
public class CannotPushDownException extends RefactoringException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param name the element the refactoring was asked for (may be empty)
	 * @param reason why it is refused
	 */
	public CannotPushDownException(String name, String reason) {
		super(message("push down", name, reason));
	}
}
