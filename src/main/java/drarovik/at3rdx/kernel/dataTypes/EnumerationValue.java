/*
 * Holds the name of a literal of its enumeration, rejecting any value whose text is not among the
 * enumeration's literals.
 */
package drarovik.at3rdx.kernel.dataTypes;

import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Type;
import drarovik.at3rdx.kernel.exceptions.At3IllegalTypeException;

/**
 * A literal of an enumeration, held as its name.
 */
public class EnumerationValue extends FieldValue
{
	protected EnumerationType enumeration;

	public EnumerationValue(Field f, EnumerationType enumeration)
	{
		super(f);
		this.enumeration = enumeration;
	}

	@Override
	public String getValue()
	{
		return (String) value;
	}

	@Override
	protected Object convert(Object v)
	{
		// Any object whose toString is a literal is accepted and stored as that string; anything
		// else throws At3IllegalTypeException.
		if (!enumeration.isInstance(v))
			throw new At3IllegalTypeException(v + " is not a literal of " + enumeration);
		return v.toString();
	}

	@Override
	protected Type ownType()
	{
		return enumeration;
	}
}
