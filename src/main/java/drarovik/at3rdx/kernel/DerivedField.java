package drarovik.at3rdx.kernel;

import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.kernel.expressions.Snippet;

/**
 * A field whose value is computed by a snippet of code rather than stored.
 */
public class DerivedField extends Field
{
	protected Snippet code;

	public DerivedField(String name, Type fieldType, Snippet code, int potency) throws At3Exception
	{
		super(name, fieldType, potency, null);
		this.code = code;
	}

	/**
	 * An instance of type, sharing its code.
	 */
	public DerivedField(String name, VirtualDerivedField type) throws At3Exception
	{
		super(name, type);
		this.code = type.code;
	}

	public Snippet getCode()
	{
		return code;
	}

	@Override
	public boolean isDerived()
	{
		return true;
	}
}
