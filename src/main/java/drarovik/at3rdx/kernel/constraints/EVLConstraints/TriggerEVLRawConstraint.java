package drarovik.at3rdx.kernel.constraints.EVLConstraints;

import drarovik.at3rdx.kernel.constraints.RawConstraint;
import drarovik.at3rdx.kernel.expressions.Snippet;

/**
 * A raw constraint that reacts to a facet's presence; unlike other raw constraints it stays active
 * when the facet is removed, so that it can add the facet again.
 */
public class TriggerEVLRawConstraint extends RawConstraint
{
	public TriggerEVLRawConstraint(String name, int potency, Snippet code)
	{
		super(name, potency, code);
	}
}
