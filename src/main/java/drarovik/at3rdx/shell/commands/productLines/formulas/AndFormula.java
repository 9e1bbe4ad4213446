/*
 * Represents the conjunction of two formulas: eval is true only when both sides evaluate true, and
 * the CNF form is the union of both sides' clauses.
 */
package drarovik.at3rdx.shell.commands.productLines.formulas;

import java.util.List;

import drarovik.at3rdx.shell.commands.productLines.features.IFeatureProvider;
import drarovik.at3rdx.shell.commands.productLines.formulas.cnf.CNFClause;
import drarovik.at3rdx.shell.commands.productLines.formulas.cnf.CNFFormula;
import drarovik.at3rdx.shell.commands.productLines.presenceConditions.Operator;

public class AndFormula extends BinaryFormula {

	public AndFormula(BoolFormula l, BoolFormula r) {
		left = l;
		right = r;
	}

	@Override
	public CNFFormula toCNF() {
		// The right side's clauses are appended to the list the left CNF returned; the new formula
		// copies that list and rescans it for constants.
		List<CNFClause> clauses = left.toCNF().clauses();
		clauses.addAll(right.toCNF().clauses());
		return new CNFFormula(clauses);
	}

	@Override
	public boolean eval(IFeatureProvider fp) {
		if (left.eval(fp) && right.eval(fp)) {
			return true;
		}
		return false;
	}

	public Operator toOperator(){
		return Operator.AND;
	}
	
}
