/*
 * Disjunction of two formulas: eval is false only when both sides are false, and the CNF form
 * distributes the two sides' CNFs.
 */
package drarovik.at3rdx.shell.commands.productLines.formulas;

import drarovik.at3rdx.shell.commands.productLines.features.IFeatureProvider;
import drarovik.at3rdx.shell.commands.productLines.formulas.cnf.CNFFormula;
import drarovik.at3rdx.shell.commands.productLines.presenceConditions.Operator;

public class OrFormula extends BinaryFormula {

	public OrFormula(BoolFormula l, BoolFormula r) {
		left = l;
		right = r;
	}

	@Override
	public CNFFormula toCNF() {
		CNFFormula l1 = left.toCNF();
		CNFFormula l2 = right.toCNF();
		// One clause per pair, so sides with 2 and 3 clauses yield 6 clauses.
		return l1.disjunction(l2);
	}

	@Override
	public boolean eval(IFeatureProvider fp) {
		if (!left.eval(fp) && !right.eval(fp)) {
			return false;
		}
		return true;
	}

	public Operator toOperator(){
		return Operator.OR;
	}
}
