/*
 * The double data type; fromString parses trimmed text with Double.parseDouble, which throws
 * NumberFormatException on any other text.
 */
package drarovik.at3rdx.kernel.dataTypes;

import drarovik.at3rdx.kernel.Field;

/**
 * The double data type.
 */
public class DoubleType extends DataType
{
	private static DoubleType instance;

	public DoubleType()
	{
		super("double");
		instance = this;
	}

	public static DataType instance()
	{
		if (instance == null)
			new DoubleType();
		return instance;
	}

	@Override
	public DoubleValue fromString(String text)
	{
		return new DoubleValue(Double.parseDouble(text.trim()));
	}

	@Override
	public FieldValue createValue(Field f)
	{
		return new DoubleValue(f);
	}

	public boolean isInstance(Object obj)
	{
		// Integers count as instances too, so isInstance(3) is true as well as isInstance(3.0).
		return obj instanceof Double || obj instanceof Integer;
	}
}
