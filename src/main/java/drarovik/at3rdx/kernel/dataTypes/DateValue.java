/*
 * Holds a java.util.Date, accepting a Date, a Calendar or text in DateType's yyyy-MM-dd form.
 */
package drarovik.at3rdx.kernel.dataTypes;

import java.util.Date;

import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Type;

/**
 * A value of type Date.
 */
public class DateValue extends FieldValue
{
	public DateValue(Date v)
	{
		super(null);
		value = v;
	}

	public DateValue(Field f)
	{
		super(f);
	}

	public Date getRawValue()
	{
		return (Date) value;
	}

	@Override
	public Date getValue()
	{
		return (Date) value;
	}

	@Override
	protected Object convert(Object v)
	{
		if (v instanceof Date)
			return v;
		// A Calendar is reduced to the Date of its time.
		if (v instanceof java.util.Calendar)
			return ((java.util.Calendar) v).getTime();
		// Any other value is parsed from its text, which throws IllegalArgumentException when the
		// text does not match.
		return DateType.parse(v.toString());
	}

	@Override
	protected Type ownType()
	{
		return DateType.instance();
	}
}
