/*
 * An enumeration data type whose values are the strings of its literal list; fromString and
 * EnumerationValue check membership through isInstance.
 */
package drarovik.at3rdx.kernel.dataTypes;

import java.util.ArrayList;
import java.util.List;

import drarovik.at3rdx.kernel.Field;

/**
 * An enumeration declared in a model: a data type whose values are its literals.
 */
public class EnumerationType extends DataType
{
	protected List<String> literals = new ArrayList<String>();

	public EnumerationType(String name, List<String> literals)
	{
		super(name);
		// The literals are copied, so later changes to the caller's list do not reach this type.
		this.literals.addAll(literals);
	}

	public List<String> getLiterals()
	{
		return literals;
	}

	@Override
	public boolean isEnumeration()
	{
		return true;
	}

	@Override
	public EnumerationValue fromString(String text)
	{
		EnumerationValue v = new EnumerationValue(null, this);
		v.set(text.trim());
		return v;
	}

	@Override
	public FieldValue createValue(Field f)
	{
		return new EnumerationValue(f, this);
	}

	public boolean isInstance(Object obj)
	{
		// Compares the object's text against the literals, so null is never a literal.
		return obj != null && literals.contains(obj.toString());
	}
}
