/*
 * Abstract boolean formula that can be converted to CNF, evaluated against a feature provider and
 * asked whether it has a value; toOperator gives null unless a subclass names its operator.
 */
package drarovik.at3rdx.shell.commands.productLines.formulas;

import drarovik.at3rdx.shell.commands.productLines.features.IFeatureProvider;
import drarovik.at3rdx.shell.commands.productLines.formulas.cnf.CNFFormula;
import drarovik.at3rdx.shell.commands.productLines.presenceConditions.Operator;

public abstract class BoolFormula {

	public abstract CNFFormula toCNF();

	public abstract boolean eval(IFeatureProvider fp);
	public Operator toOperator(){
		return null;
	}
	public abstract boolean hasValue(IFeatureProvider fp);
}
