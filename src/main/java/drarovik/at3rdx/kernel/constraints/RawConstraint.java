package drarovik.at3rdx.kernel.constraints;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.expressions.Snippet;

/**
 * A constraint whose code is run for its effect (an action) and that can be switched off; an
 * inactive raw constraint always holds.
 */
public class RawConstraint extends Constraint
{
	protected boolean active = true;

	public RawConstraint(String name, int potency, Snippet code)
	{
		super(name, potency, code);
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isActive()
	{
		return active;
	}

	@Override
	public boolean evaluate(Model context, QualifiedElement self)
	{
		if (!active)
			return true;
		Object res = code.evaluate(context, self);
		return res == null || !Boolean.FALSE.equals(res);
	}
}
