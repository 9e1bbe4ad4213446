/*
 * The false constant as a clause literal: it has no feature and sets negated, so eval returns
 * false, and negating it yields a ClauseTrue.
 */
package drarovik.at3rdx.shell.commands.productLines.formulas;

import java.util.List;

import drarovik.at3rdx.shell.commands.productLines.features.IFeature;
import drarovik.at3rdx.shell.commands.productLines.features.IFeatureProvider;

public class ClauseFalse extends ClauseFeature{

	public ClauseFalse() {
		super(null);
		negated = true;
	}

	@Override
	public String toString() {
		return "false";
	}

	@Override
	public ClauseFeature negate() {
		return new ClauseTrue();
	}

	@Override
	public int toInteger(List<IFeature> dic) {
		// With 3 features this is -5, the negated form of the variable that getAssumptions pushes
		// for the false constant.
		return -(dic.size() + 2);
	}
	@Override
	public boolean eval(IFeatureProvider fp) {
		return !negated;
	}
	
}
