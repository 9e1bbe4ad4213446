package drarovik.at3rdx.shell.commands.productLines.formulas;

import java.util.List;

import drarovik.at3rdx.shell.commands.productLines.features.IFeature;
import drarovik.at3rdx.shell.commands.productLines.features.IFeatureProvider;
import drarovik.at3rdx.shell.commands.productLines.formulas.cnf.CNFFormula;

/**
 * A literal: a feature, or its negation. ClauseTrue and ClauseFalse are the constants, with no
 * feature.
 */
public class ClauseFeature extends Literal {

	protected IFeature feature;
	protected boolean negated = false;

	public ClauseFeature(IFeature feature) {
		this.feature = feature;
	}

	/**
	 * The literal of the same feature with the opposite sign.
	 */
	public ClauseFeature negate() {
		ClauseFeature cf = new ClauseFeature(feature);
		cf.negated = !negated;
		return cf;
	}

	/**
	 * The solver variable is the feature's place in dic, counted from 1; negative if negated.
	 */
	public int toInteger(List<IFeature> dic) {
		int idx = dic.indexOf(feature);
		if (idx < 0) {
			throw new IllegalArgumentException("Feature " + feature.getName() + " is not in the feature list");
		}
		return negated ? -(idx + 1) : idx + 1;
	}

	@Override
	public CNFFormula toCNF() {
		return new CNFFormula(this);
	}

	@Override
	public boolean eval(IFeatureProvider fp) {
		return fp.getValue(feature) != negated;
	}

	/**
	 * The constants (no feature) always have a value.
	 */
	@Override
	public boolean hasValue(IFeatureProvider fp) {
		return feature == null || fp.hasValue(feature);
	}

	@Override
	public String toString() {
		return (negated ? "not " : "") + feature.getName();
	}
}
