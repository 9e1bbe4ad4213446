/*
 * The boolean data type, with one shared instance and a strict parser that both fromString and
 * BooleanValue use to turn text into a Boolean.
 */
package drarovik.at3rdx.kernel.dataTypes;

import drarovik.at3rdx.kernel.Field;

/**
 * The boolean data type.
 */
public class BooleanType extends DataType
{
	private static BooleanType instance;

	public BooleanType()
	{
		super("boolean");
		instance = this;
	}

	public static DataType instance()
	{
		// Builds one only when none exists yet; each constructor call stores itself in instance.
		if (instance == null)
			new BooleanType();
		return instance;
	}

	@Override
	public BooleanValue fromString(String text)
	{
		return new BooleanValue(parse(text));
	}

	@Override
	public FieldValue createValue(Field f)
	{
		return new BooleanValue(f);
	}

	public boolean isInstance(Object obj)
	{
		return obj instanceof Boolean;
	}

	/**
	 * Only the words true and false are booleans.
	 */
	static Boolean parse(String text)
	{
		// Case-sensitive after trimming: " true " parses, but "True" or "1" throw
		// IllegalArgumentException.
		String t = text.trim();
		if (t.equals("true") || t.equals("false"))
			return Boolean.valueOf(t);
		throw new IllegalArgumentException(text + " is not a boolean");
	}
}
