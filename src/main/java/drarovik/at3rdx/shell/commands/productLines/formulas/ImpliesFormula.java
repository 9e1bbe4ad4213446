package drarovik.at3rdx.shell.commands.productLines.formulas;

import drarovik.at3rdx.shell.commands.productLines.features.IFeatureProvider;
import drarovik.at3rdx.shell.commands.productLines.formulas.cnf.CNFFormula;
import drarovik.at3rdx.shell.commands.productLines.presenceConditions.Operator;

/**
 * Implication left -> right; it is false only when left holds and right does not.
 */
public class ImpliesFormula extends BinaryFormula {

	public ImpliesFormula(BoolFormula l, BoolFormula r) {
		left = l;
		right = r;
	}

	/**
	 * a -> b is converted as (not a) or b.
	 */
	@Override
	public CNFFormula toCNF() {
		return new OrFormula(new NotFormula(left), right).toCNF();
	}

	@Override
	public boolean eval(IFeatureProvider fp) {
		return !left.eval(fp) || right.eval(fp);
	}

	public Operator toOperator(){
		return Operator.IMPLIES;
	}
}
