package drarovik.at3rdx.kernel.constraints;

import java.util.LinkedHashSet;
import java.util.Set;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.exceptions.At3ConstraintViolationException;
import drarovik.at3rdx.kernel.expressions.Snippet;

/**
 * A named condition owned by a clabject. Its potency is the number of levels below the owner
 * where it is evaluated; its triggers say at which events (verification, creation) it runs.
 */
public class Constraint
{
	public enum Trigger { VERIFY, CREATE }

	protected String name;
	protected int potency;
	protected Snippet code;
	protected Set<Trigger> triggers = new LinkedHashSet<Trigger>();

	public Constraint(String name, int potency, Snippet code)
	{
		this.name = name;
		this.potency = potency;
		this.code = code;
		triggers.add(Trigger.VERIFY);
	}

	public String getName()
	{
		return name;
	}

	public int getPotency()
	{
		return potency;
	}

	public Snippet getCode()
	{
		return code;
	}

	public Set<Trigger> getTriggers()
	{
		return triggers;
	}

	public String getMessage()
	{
		return "constraint " + name + " violated";
	}

	public String getSeverity()
	{
		return "error";
	}

	/**
	 * True when the code yields true for self; a failing evaluation counts as a violation.
	 */
	public boolean evaluate(Model context, QualifiedElement self) throws At3ConstraintViolationException
	{
		Object res;
		try {
			res = code.evaluate(context, self);
		} catch (RuntimeException e) {
			throw new At3ConstraintViolationException(self, name, e.getMessage(), getSeverity());
		}
		return Boolean.TRUE.equals(res);
	}
}
