/*
 * Negates a wrapped formula: eval and hasValue delegate to it, and toCNF pushes the negation
 * inward by De Morgan's laws and implication rewriting until it reaches literals or constants,
 * which are negated directly.
 */
package drarovik.at3rdx.shell.commands.productLines.formulas;

import drarovik.at3rdx.shell.commands.productLines.features.IFeatureProvider;
import drarovik.at3rdx.shell.commands.productLines.formulas.cnf.CNFFormula;
import drarovik.at3rdx.shell.commands.productLines.presenceConditions.Operator;

public class NotFormula extends BoolFormula {
	private BoolFormula formula;

	public NotFormula(BoolFormula formula) {
		this.formula = formula;
	}

	@Override
	public CNFFormula toCNF() {
		// A clause literal is negated in place, so not x becomes one clause holding the negated x.
		if (formula instanceof ClauseFeature) {
			ClauseFeature cf = (ClauseFeature) formula;
			return new CNFFormula(cf.negate());
		}
		// A constant flips by rebuilding it from the opposite boolean, so "TRUE" becomes "false".
		if (formula instanceof Constant)
			return new Constant(String.valueOf(!((Constant) formula).isTrue())).toCNF();
		// not (a and b) becomes (not a) or (not b), then converted recursively.
		if (formula instanceof AndFormula) {
			AndFormula af = (AndFormula) formula;
			return new OrFormula(new NotFormula(af.left()), new NotFormula(
					af.right())).toCNF();
		}
		// not (a or b) becomes (not a) and (not b).
		if (formula instanceof OrFormula) {
			OrFormula of = (OrFormula) formula;
			return new AndFormula(new NotFormula(of.left), new NotFormula(
					of.right)).toCNF();
		}
		// not (a implies b) is a and not b.
		if (formula instanceof ImpliesFormula) {
			ImpliesFormula imp = (ImpliesFormula) formula;
			return new AndFormula(imp.left, new NotFormula(imp.right)).toCNF();
		} else {
			// Any remaining type is cast as a NotFormula, so a double negation drops both nots; a
			// formula of another class would throw ClassCastException here.
			NotFormula nf = (NotFormula) formula;
			return nf.formula.toCNF();
		}
	}

	@Override
	public boolean eval(IFeatureProvider fp) {
		return !formula.eval(fp);
	}
	public Operator toOperator(){
		return Operator.NOT;
	}

	@Override
	public boolean hasValue(IFeatureProvider fp) {
		return formula.hasValue(fp);
	}
}
