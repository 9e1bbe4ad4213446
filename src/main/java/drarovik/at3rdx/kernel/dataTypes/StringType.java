/*
 * Defines the String data type, reached through instance(): it turns text into a StringValue after
 * dropping one pair of enclosing double quotes, and makes empty values bound to a field.
 */
package drarovik.at3rdx.kernel.dataTypes;

import drarovik.at3rdx.kernel.Field;

/**
 * The String data type.
 */
public class StringType extends DataType
{
	private static StringType instance;

	public StringType()
	{
		super("String");
		instance = this;
	}

	public static DataType instance()
	{
		if (instance == null)
			new StringType();
		return instance;
	}

	@Override
	public StringValue fromString(String text)
	{
		return new StringValue(unquote(text));
	}

	@Override
	public FieldValue createValue(Field f)
	{
		return new StringValue(f);
	}

	public boolean isInstance(Object obj)
	{
		return obj instanceof String;
	}

	/**
	 * Surrounding double quotes are dropped.
	 */
	static String unquote(String text)
	{
		// Requiring length 2 or more keeps a lone " from counting as both ends; "ab" becomes ab,
		// while "a stays unchanged.
		if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\""))
			return text.substring(1, text.length() - 1);
		return text;
	}
}
