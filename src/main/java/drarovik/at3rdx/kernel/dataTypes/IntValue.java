/*
 * Holds an Integer, narrowing any Number and parsing the trimmed text of any other value.
 */
package drarovik.at3rdx.kernel.dataTypes;

import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Type;

/**
 * A value of type int.
 */
public class IntValue extends FieldValue
{
	public IntValue(int v)
	{
		super(null);
		value = v;
	}

	public IntValue(Field f)
	{
		super(f);
	}

	public int getRawValue()
	{
		return (Integer) value;
	}

	@Override
	public Integer getValue()
	{
		return (Integer) value;
	}

	@Override
	protected Object convert(Object v)
	{
		// intValue truncates, so a Double 2.9 is stored as 2, while the text "2.9" throws
		// NumberFormatException instead.
		if (v instanceof Number)
			return ((Number) v).intValue();
		return Integer.parseInt(v.toString().trim());
	}

	@Override
	protected Type ownType()
	{
		return IntType.instance();
	}
}
