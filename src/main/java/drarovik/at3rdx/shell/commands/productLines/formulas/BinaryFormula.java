/*
 * Shared base for two-operand formulas, holding the left and right operands that subclasses assign
 * in their constructors; a value exists only when both operands report one.
 */
package drarovik.at3rdx.shell.commands.productLines.formulas;

import drarovik.at3rdx.shell.commands.productLines.features.IFeatureProvider;

public abstract class BinaryFormula extends BoolFormula {

	protected BoolFormula left;
	protected BoolFormula right;

	public BoolFormula left() {
		return left;
	}

	public BoolFormula right() {
		return right;
	}
	@Override
	public boolean hasValue(IFeatureProvider fp) {
		if(left.hasValue(fp) && right.hasValue(fp)){
			return true;
		}
		return false;

	}
	
}
