package drarovik.at3rdx.shell.commands.refactoring.exceptions;

/**
 * Refusal of a facet refactoring (e.g. removefacet).
 */
public class CannotSetException extends RefactoringException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param name the element the refactoring was asked for (may be empty)
	 * @param reason why it is refused
	 */
	public CannotSetException(String name, String reason) {
		super(message("set", name, reason));
	}
}
