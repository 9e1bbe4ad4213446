package drarovik.at3rdx.shell.commands.refactoring.exceptions;

/**
 * Refusal of unsettype, unsettypesoft or unsetattribtype.
 */
public class CannotUnSetException extends RefactoringException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param name the element the refactoring was asked for (may be empty)
	 * @param reason why it is refused
	 */
	public CannotUnSetException(String name, String reason) {
		super(message("unset", name, reason));
	}
}
