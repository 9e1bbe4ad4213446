/*
 * Holds a Boolean, keeping Boolean input as it is and reading any other input from its text with
 * BooleanType's strict parser.
 */
package drarovik.at3rdx.kernel.dataTypes;

import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Type;

/**
 * A value of type boolean.
 */
public class BooleanValue extends FieldValue
{
	public BooleanValue(boolean v)
	{
		super(null);
		value = v;
	}

	public BooleanValue(Field f)
	{
		super(f);
	}

	public boolean getRawValue()
	{
		// Unboxes, so it throws NullPointerException while the value is unset.
		return (Boolean) value;
	}

	@Override
	public Boolean getValue()
	{
		return (Boolean) value;
	}

	@Override
	protected Object convert(Object v)
	{
		if (v instanceof Boolean)
			return v;
		return BooleanType.parse(v.toString());
	}

	@Override
	protected Type ownType()
	{
		return BooleanType.instance();
	}
}
