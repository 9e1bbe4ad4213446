/*
 * Base for leaf formulas such as Constant, adding no members.
 */
package drarovik.at3rdx.shell.commands.productLines.formulas;

public abstract class Literal extends BoolFormula {
}
