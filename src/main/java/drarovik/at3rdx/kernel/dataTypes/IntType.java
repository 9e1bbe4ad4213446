/*
 * The int data type; only Integer objects are instances, and fromString parses trimmed text with
 * Integer.parseInt, which throws NumberFormatException otherwise.
 */
package drarovik.at3rdx.kernel.dataTypes;

import drarovik.at3rdx.kernel.Field;

/**
 * The int data type.
 */
public class IntType extends DataType
{
	private static IntType instance;

	public IntType()
	{
		super("int");
		instance = this;
	}

	public static DataType instance()
	{
		// Creates the shared instance on first use.
		if (instance == null)
			new IntType();
		return instance;
	}

	@Override
	public IntValue fromString(String text)
	{
		return new IntValue(Integer.parseInt(text.trim()));
	}

	@Override
	public FieldValue createValue(Field f)
	{
		return new IntValue(f);
	}

	public boolean isInstance(Object obj)
	{
		return obj instanceof Integer;
	}
}
