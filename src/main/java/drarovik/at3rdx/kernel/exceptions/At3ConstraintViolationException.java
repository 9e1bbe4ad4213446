package drarovik.at3rdx.kernel.exceptions;

import drarovik.at3rdx.kernel.QualifiedElement;

/**
 * A constraint that does not hold on an element.
 */
public class At3ConstraintViolationException extends At3Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param constraintName the violated constraint
	 * @param elementName the element it was evaluated on
	 * @param message the constraint's own message, may be null
	 */
	public At3ConstraintViolationException(String constraintName, String elementName, String message) {
		super(text(constraintName, elementName, message, null));
	}

	/**
	 * A violation on a host element, with the constraint's severity (printed in front, if any).
	 */
	public At3ConstraintViolationException(QualifiedElement host, String constraintName, String message,
			String severity) {
		super(text(constraintName, host == null ? null : host.name(), message, severity));
	}

	/**
	 * E.g. "Constraint 'positive' violated by t1: duration must be positive".
	 */
	private static String text(String constraintName, String elementName, String message, String severity) {
		StringBuilder sb = new StringBuilder();
		if (severity != null)
			sb.append('[').append(severity).append("] ");
		sb.append("Constraint '").append(constraintName).append("' violated");
		if (elementName != null)
			sb.append(" by ").append(elementName);
		if (message != null && !message.isEmpty())
			sb.append(": ").append(message);
		return sb.toString();
	}
}
