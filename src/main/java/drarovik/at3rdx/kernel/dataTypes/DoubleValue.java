/*
 * Holds a Double, widening any Number and parsing the trimmed text of any other value.
 */
package drarovik.at3rdx.kernel.dataTypes;

import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Type;

/**
 * A value of type double.
 */
public class DoubleValue extends FieldValue
{
	public DoubleValue(double v)
	{
		super(null);
		value = v;
	}

	public DoubleValue(Field f)
	{
		super(f);
	}

	public double getRawValue()
	{
		// Unboxes, so it throws NullPointerException while the value is unset.
		return (Double) value;
	}

	@Override
	public Double getValue()
	{
		return (Double) value;
	}

	@Override
	protected Object convert(Object v)
	{
		// An Integer 3 is stored as the Double 3.0, which matches the cast in getValue.
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		return Double.parseDouble(v.toString().trim());
	}

	@Override
	protected Type ownType()
	{
		return DoubleType.instance();
	}
}
