/*
 * The Date data type, whose parser reads yyyy-MM-dd text into a java.util.Date for both fromString
 * and DateValue.
 */
package drarovik.at3rdx.kernel.dataTypes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import drarovik.at3rdx.kernel.Field;

/**
 * The Date data type.
 */
public class DateType extends DataType
{
	private static DateType instance;

	public DateType()
	{
		super("Date");
		instance = this;
	}

	public static DataType instance()
	{
		// Creates the shared instance on first use.
		if (instance == null)
			new DateType();
		return instance;
	}

	@Override
	public DateValue fromString(String text)
	{
		return new DateValue(parse(text));
	}

	@Override
	public FieldValue createValue(Field f)
	{
		return new DateValue(f);
	}

	public boolean isInstance(Object obj)
	{
		return obj instanceof Date;
	}

	/**
	 * Dates are written as yyyy-MM-dd.
	 */
	static Date parse(String text)
	{
		try {
			// The trimmed text goes through StringType.unquote before parsing; a ParseException
			// becomes an IllegalArgumentException that names the expected pattern.
			return new SimpleDateFormat("yyyy-MM-dd").parse(StringType.unquote(text.trim()));
		} catch (ParseException e) {
			throw new IllegalArgumentException(text + " is not a date (yyyy-MM-dd)");
		}
	}
}
