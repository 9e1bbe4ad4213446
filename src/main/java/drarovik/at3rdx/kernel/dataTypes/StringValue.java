/*
 * Wraps a String, either standalone with no field (built from text) or bound to a field; convert
 * turns any object into its toString(), and its type is the shared StringType.
 */
package drarovik.at3rdx.kernel.dataTypes;

import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Type;

/**
 * A value of type String.
 */
public class StringValue extends FieldValue
{
	public StringValue(String v)
	{
		super(null);
		value = v;
	}

	public StringValue(Field f)
	{
		super(f);
	}

	public String getRawValue()
	{
		return (String) value;
	}

	@Override
	public String getValue()
	{
		return (String) value;
	}

	@Override
	protected Object convert(Object v)
	{
		return v.toString();
	}

	@Override
	protected Type ownType()
	{
		return StringType.instance();
	}
}
