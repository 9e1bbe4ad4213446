package drarovik.at3rdx.shell.commands.refactoring.exceptions;

/**
 * Refusal of extracttype.
 */
public class CannotExtractTypeException extends RefactoringException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param reason why it is refused
	 */
	public CannotExtractTypeException(String reason) {
		super(message("extract type", null, reason));
	}
}
