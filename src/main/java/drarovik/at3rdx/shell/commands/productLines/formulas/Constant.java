/*
 * A literal fixed by a string: it evaluates true only when the string equals "true" ignoring case,
 * any other text is false, and its CNF form is one clause holding a true or false constant.
 */
package drarovik.at3rdx.shell.commands.productLines.formulas;

import drarovik.at3rdx.shell.commands.productLines.features.IFeatureProvider;
import drarovik.at3rdx.shell.commands.productLines.formulas.cnf.CNFFormula;

public class Constant extends Literal {

	private String value;

	public Constant(String v) {
		value = v;
	}

	@Override
	public CNFFormula toCNF() {
		return new CNFFormula(this);
	}

	@Override
	public boolean eval(IFeatureProvider fp) {
		return isTrue();
	}

	public boolean isTrue() {
		if ("true".equals(value.toLowerCase())) {
			return true;
		}
		return false;
	}

	public String toString() {
		return value.toLowerCase();
	}

	@Override
	public boolean hasValue(IFeatureProvider fp) {
		// Only a null string counts as having no value; the provider is not consulted.
		if (value != null) {
			return true;
		}
		return false;
	}
}
