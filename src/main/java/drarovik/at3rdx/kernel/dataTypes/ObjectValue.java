/*
 * Holds a reference to a qualified element; its type is the element's own type unless the owning
 * field declares one.
 */
package drarovik.at3rdx.kernel.dataTypes;

import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.Type;
import drarovik.at3rdx.kernel.exceptions.At3IllegalTypeException;

/**
 * A reference to a qualified element.
 */
public class ObjectValue extends FieldValue
{
	public ObjectValue(QualifiedElement qe, Field f)
	{
		super(f);
		value = qe;
	}

	@Override
	public QualifiedElement getValue()
	{
		return (QualifiedElement) value;
	}

	@Override
	protected Object convert(Object v)
	{
		// Another ObjectValue is unwrapped to the element it refers to; anything that is not a
		// qualified element throws At3IllegalTypeException.
		if (v instanceof ObjectValue)
			return ((ObjectValue) v).getValue();
		if (!(v instanceof QualifiedElement))
			throw new At3IllegalTypeException(v + " is not a model element");
		return v;
	}

	@Override
	protected Type ownType()
	{
		return value == null ? null : getValue().getType();
	}
}
