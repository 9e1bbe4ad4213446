package drarovik.at3rdx.shell.commands.productLines.presenceConditions;

/**
 * The operator at the root of a presence condition formula.
 */
public enum Operator {
	AND, OR, NOT, IMPLIES
}
