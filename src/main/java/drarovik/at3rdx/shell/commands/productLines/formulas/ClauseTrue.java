/*
 * The true constant as a clause literal with no feature; eval returns the negation of the
 * inherited negated flag, and negating it yields a ClauseFalse.
 */
package drarovik.at3rdx.shell.commands.productLines.formulas;

import java.util.List;

import drarovik.at3rdx.shell.commands.productLines.features.IFeature;
import drarovik.at3rdx.shell.commands.productLines.features.IFeatureProvider;

public class ClauseTrue extends ClauseFeature {

	public ClauseTrue() {
		super(null);
	}

	@Override
	public String toString() {
		return "true";
	}

	@Override
	public ClauseFeature negate() {
		return new ClauseFalse();
	}

	@Override
	public int toInteger(List<IFeature> dic) {
		// With n features this is n+1, the first index past all features.
		return dic.size() + 1;
	}

	@Override
	public boolean eval(IFeatureProvider fp) {
		return !negated;
	}
}
